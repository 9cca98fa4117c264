/*
 * Fills the bundled NotaIscrizioneRuolo.pdf form template with filing data read from static fields
 * of CourtFilingUtils and writes a flattened copy to the given path. writeNotice maps office,
 * role, subject, party side, act type, fee and value onto named form fields. It lists every
 * plaintiff and defendant through describeParty, which also looks up the lawyers representing each
 * party. All of that static data must be set before the call.
 */
package unnamed;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.InputStream;

import lombok.SneakyThrows;

public final class PdfNoticeWriter
{

	/**
	 * SneakyThrows lets the checked I/O and iText exceptions reach the caller without a throws
	 * clause.
	 */
	@SneakyThrows
	public final void writeNotice(String outPath)
	{
		InputStream fis = null;
		FileOutputStream fos = null;
		PdfReader reader = null;
		PdfStamper stamper = null;
		try
		{
			fis = CourtFilingUtils.getResourceAsStream("NotaIscrizioneRuolo.pdf");
			fos = new FileOutputStream(outPath);
			reader = new PdfReader(fis);
			stamper = new PdfStamper(reader, fos);
			AcroFields form = stamper.getAcroFields();

			String officeName = CourtFilingUtils.officeName;
			// The prefix check ignores letter case and the rest of the original name is kept, so
			// "Sezione Distaccata di X" becomes "SEZ. DIST. di X": the 18-character prefix is
			// replaced and the leading space kept.
			if (officeName.toUpperCase().startsWith("SEZIONE DISTACCATA"))
			{
				officeName = "SEZ. DIST." + officeName.substring("SEZIONE DISTACCATA".length());
			}
			form.setField("UFFICIO", officeName);
			form.setField("RUOLO", CourtFilingUtils.ruoloDescription);
			form.setField("RUOLO2", "RUOLO " + CourtFilingUtils.ruoloDescription);
			form.setField("OGGETTO", CourtFilingUtils.oggettoDescription + " - " + CourtFilingUtils.oggettoCode);
			// Any value other than A, including an empty string, marks CONVENUTO.
			if (CourtFilingUtils.tipoParte.equals("A"))
			{
				form.setField("RICORRENTE", "Yes");
			}
			else
			{
				form.setField("CONVENUTO", "Yes");
			}
			// The three act type checks are independent; a value other than R, C or A leaves all
			// of them unset.
			if (CourtFilingUtils.tipoAtto.equals("R"))
			{
				form.setField("RICORSO", "Yes");
			}
			if (CourtFilingUtils.tipoAtto.equals("C"))
			{
				form.setField("CITAZIONE", "Yes");
			}
			if (CourtFilingUtils.tipoAtto.equals("A"))
			{
				form.setField("ALTRO", "Yes");
			}
			String firstP = "";
			// The summary fields carry only the first party of each side, or an empty string when
			// that list is empty.
			if (CourtFilingUtils.plaintiffs.size() > 0)
			{
				firstP = describeParty((Party) CourtFilingUtils.plaintiffs.elementAt(0)).toString();
			}
			form.setField("PROMOSSADA", firstP);
			String firstD = "";
			if (CourtFilingUtils.defendants.size() > 0)
			{
				firstD = describeParty((Party) CourtFilingUtils.defendants.elementAt(0)).toString();
			}
			form.setField("CONTRO", firstD);
			// contributo is used only when hasContributo is true; otherwise the field gets the
			// exempt label.
			if (CourtFilingUtils.hasContributo)
			{
				form.setField("CONTRIBUTO", "Euro " + CourtFilingUtils.contributo);
			}
			else
			{
				form.setField("CONTRIBUTO", "Esente");
			}
			form.setField("VALORECAUSA", "Euro " + CourtFilingUtils.valoreCausa);

			// PARTI gets the full list: one header per side, then each party block followed by an
			// extra newline, so consecutive blocks are separated by a blank line.
			StringBuilder pb = new StringBuilder();
			pb.append("[ ATTORI / RICORRENTI / APPELLANTI ]");
			pb.append("\n\n");
			for (int i=0;i<CourtFilingUtils.plaintiffs.size();i++)
			{
				pb.append(describeParty((Party) CourtFilingUtils.plaintiffs.elementAt(i)));
				pb.append("\n");
			}
			pb.append("\n\n");
			pb.append("[ CONVENUTI / RESISTENTI / APPELLATI ]");
			pb.append("\n\n");
			for (int i=0;i<CourtFilingUtils.defendants.size();i++)
			{
				pb.append(describeParty((Party) CourtFilingUtils.defendants.elementAt(i)));
				pb.append("\n");
			}
			form.setField("PARTI", pb.toString());

			// Flattening turns the filled fields into fixed page content when the stamper closes,
			// so the result is no longer an editable form.
			stamper.setFormFlattening(true);
		}
		finally
		{
			// The stamper must close first, because its close writes the finished PDF to fos,
			// which is closed only afterwards; the null checks cover a failure part way through
			// opening.
			if (stamper != null)
			{
				stamper.close();
			}
			if (reader != null)
			{
				reader.close();
			}
			if (fos != null)
			{
				fos.close();
			}
			if (fis != null)
			{
				fis.close();
			}
		}
	}


	/**
	 * Builds a multi-line block: a name line with the legal type, an optional address line, an
	 * optional tax code line, then one line per representing lawyer, each ending in a newline.
	 */
	private static StringBuilder describeParty(Party p)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(p.denominazione);
		if ((p.nome != null) && (p.nome.length() > 0))
			sb.append(" ").append(p.nome);
		sb.append(" (").append(CourtFilingUtils.partyTypeDescription(p.naturaGiuridica));
		sb.append(")\n");

		StringBuilder address = new StringBuilder();
		if ((p.via != null) && (p.via.length() > 0))
			address.append(p.via);
		if ((p.localita != null) && (p.localita.length() > 0))
			address.append(" ").append(p.localita);
		if ((p.provincia != null) && (p.provincia.length() > 0))
			address.append(" (").append(p.provincia).append(")");
		if ((p.nazione != null) && (p.nazione.length() > 0))
		{
			// The country is added only when it is not ITALIA in any letter case.
			if (!p.nazione.toUpperCase().equals("ITALIA"))
				address.append(" - ").append(p.nazione);
		}
		// The address line is left out when every address part is empty.
		if (address.length() > 0) sb.append(address).append("\n");

		if ((p.codiceFiscale != null) && (p.codiceFiscale.length() > 0))
			sb.append("C.F. ").append(p.codiceFiscale).append("\n");

		// Parties without an ID get no lawyer lines.
		if ((p.ID != null) && (p.ID.length() > 0))
		{
			for (int i=0;i<CourtFilingUtils.actLawyers.size();i++)
			{
				Avvocato av = (Avvocato) CourtFilingUtils.actLawyers.elementAt(i);
				for (int j=0;j<av.partiRappresentate.size();j++)
				{
					String id = (String) av.partiRappresentate.elementAt(j);
					if (id.equals(p.ID))
					{
						sb.append("CON L'Avv. ");
						sb.append(av.nome).append(" ").append(av.cognome);
						sb.append("\n");
						// The break leaves only the inner loop, so each lawyer is listed at most
						// once per party, while several lawyers of the same party each get their
						// own line.
						break;
					}
				}
			}
		}

		return sb;
	}

}
