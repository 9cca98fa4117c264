package unnamed;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.ValidatorHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import app.ui.FieldLabel;
import app.ui.FormPanel;

/**
 * Act panel with three screens: the FilingPanel data editor, the schema-driven step wizard, and
 * the envelope summary (BustaPanel). The editing and viewing flags record which screen is shown.
 */
public final class ActPanel extends WizardPanel
{
  // Riferimento al frame principale
  protected MainFrame owner = null;
  // Pannello di inserimento dati atto
  protected FormPanel editorPanel = null;
  // Pannello di visualizzazione busta
  FormPanel viewPanel = null;
  // Icona busta a sinistra dei pulsanti
  private FieldLabel envelopeIcon = null;
  // Icona cliccabile busta a sinistra dei pulsanti
  private FieldLabel envelopeButton = null;
  // Flag indicanti quale schermata è visualizzata
  protected boolean editing = false;
  protected boolean viewing = false;
  // Altezza disponibile per il contenuto
  private int contentHeight = 0;
  // Se attivo solo visualizzazione
  protected boolean isReadOnly = false;
  // Primo passaggio dall'editor dei dati
  protected boolean firstTime = true;


  // Costruttore
  public ActPanel(MainFrame owner)
  {
    super();
    this.owner = owner;

    // Imposta icona visibile
    envelopeIcon = new FieldLabel();
    envelopeIcon.setBounds(20, 0, 50, 50);
    envelopeIcon.setIcon(CourtFilingUtils.loadImageIcon("images/app4848.png"));
    getButtonPanel().add(envelopeIcon);

    // Imposta icona cliccabile
    envelopeButton = new FieldLabel();
    envelopeButton.setBounds(20, 18, 135, 20);
    envelopeButton.setIcon(CourtFilingUtils.loadImageIcon("images/es3.png"));
    envelopeButton.addMouseListener(new WebsiteLinkListener());
    envelopeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
    getButtonPanel().add(envelopeButton);

    // Modifica stato iniziale pulsanti wizard
    this.allowBackFromFirst = true;
  }


  // Aggiorna visibilità icone busta
  private void updateIconVisibility()
  {
    // editing is checked first, so it wins if both flags are set.
    if (this.editing)
    {
      // Modalità modifica dati
      envelopeIcon.setVisible(false);
      envelopeButton.setVisible(true);
    }
    else if (this.viewing)
    {
      // Modalità visualizzazione
      envelopeIcon.setVisible(true);
      envelopeButton.setVisible(false);
    }
    else
    {
      // Altre schermate
      envelopeIcon.setVisible(false);
      envelopeButton.setVisible(false);
    }
  }


  // Restituisce un oggetto Party con i dati da un elemento dom
  private static Party parseParty(Element item)
  {
    // getNodeName returns the qualified name, so elements match only when they use exactly this
    // prefix for the namespace.
    String anagPrefix = CourtFilingUtils.getPrefix("http://schemi.processotelematico.giustizia.it/tipi/anagrafiche");
    Party result = new Party();
    try
    {
      // A missing attribute yields an empty string, not null, so ID can be "".
      result.ID = item.getAttribute("ID");
      result.naturaGiuridica = item.getAttribute("naturaGiuridica");
      Vector<Element> dataNodes = XmlUtils.getChildElements(item);
      if (dataNodes != null && dataNodes.size() > 0)
      {
        for (int nData = 0; nData < dataNodes.size(); nData++)
        {
          Element elementData = dataNodes.elementAt(nData);
          String nodeName = elementData.getNodeName();
          // Unknown child elements are ignored; a repeated element overwrites the earlier one, so
          // the last one wins.
          if (nodeName.equals(anagPrefix + "denominazione"))
            result.denominazione = XmlUtils.getTextValue(elementData);
          else if (nodeName.equals(anagPrefix + "nome"))
            result.nome = XmlUtils.getTextValue(elementData);
          else if (nodeName.equals(anagPrefix + "codiceFiscale"))
            result.codiceFiscale = XmlUtils.getTextValue(elementData);
          else if (nodeName.equals(anagPrefix + "indirizzo"))
          {
            Vector<Element> dataItems = XmlUtils.getChildElements(elementData);
            if (dataItems != null && dataItems.size() > 0)
            {
              for (int nItem = 0; nItem < dataItems.size(); nItem++)
              {
                Element elementItem = dataItems.elementAt(nItem);
                String itemName = elementItem.getNodeName();
                if (itemName.equals(anagPrefix + "via"))
                  result.via = XmlUtils.getTextValue(elementItem);
                else if (itemName.equals(anagPrefix + "cap"))
                {
                  // Il cap della parte viene letto ma non memorizzato
                  XmlUtils.getTextValue(elementItem);
                }
                else if (itemName.equals(anagPrefix + "localita"))
                  result.localita = XmlUtils.getTextValue(elementItem);
                else if (itemName.equals(anagPrefix + "provincia"))
                  result.provincia = XmlUtils.getTextValue(elementItem);
                else if (itemName.equals(anagPrefix + "nazione"))
                  result.nazione = XmlUtils.getTextValue(elementItem);
              }
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      // On error the partly filled Party is still returned after the message is shown.
      CourtFilingUtils.showError(ex);
    }
    return result;
  }


  // Restituisce un oggetto Avvocato con i dati da un elemento dom
  private static Avvocato parseLawyer(Element item)
  {
    String anagPrefix = CourtFilingUtils.getPrefix("http://schemi.processotelematico.giustizia.it/tipi/anagrafiche");
    Avvocato result = new Avvocato();
    try
    {
      // Prevede nodi sotto l'avvocato
      Vector<Element> dataNodes = XmlUtils.getChildElements(item);
      if (dataNodes != null && dataNodes.size() > 0)
      {
        for (int nData = 0; nData < dataNodes.size(); nData++)
        {
          Element elementData = dataNodes.elementAt(nData);
          String nodeName = elementData.getNodeName();
          if (nodeName.equals(anagPrefix + "cognome"))
            result.cognome = XmlUtils.getTextValue(elementData);
          else if (nodeName.equals(anagPrefix + "nome"))
            result.nome = XmlUtils.getTextValue(elementData);
          else if (nodeName.equals(anagPrefix + "codiceFiscale"))
            result.codiceFiscale = XmlUtils.getTextValue(elementData);
          else if (nodeName.equals(anagPrefix + "domicilio"))
          {
            // Domicilio dell'avvocato
            Vector<Element> dataItems = XmlUtils.getChildElements(elementData);
            if (dataItems != null && dataItems.size() > 0)
            {
              for (int nItem = 0; nItem < dataItems.size(); nItem++)
              {
                Element elementItem = dataItems.elementAt(nItem);
                String itemName = elementItem.getNodeName();
                if (itemName.equals(anagPrefix + "via"))
                  result.via = XmlUtils.getTextValue(elementItem);
                else if (itemName.equals(anagPrefix + "cap"))
                  result.cap = XmlUtils.getTextValue(elementItem);
                else if (itemName.equals(anagPrefix + "localita"))
                  result.localita = XmlUtils.getTextValue(elementItem);
                else if (itemName.equals(anagPrefix + "provincia"))
                  result.provincia = XmlUtils.getTextValue(elementItem);
                else if (itemName.equals(anagPrefix + "nazione"))
                  result.nazione = XmlUtils.getTextValue(elementItem);
              }
            }
          }
          else if (nodeName.equals(anagPrefix + "parteRappresentata"))
          {
            // Reference alla parte rappresentata dall'avvocato
            if (result.partiRappresentate == null)
              result.partiRappresentate = new Vector<String>();
            // The list is created only when the first reference appears, so null means the lawyer
            // represents no party.
            result.partiRappresentate.add(elementData.getAttribute("ref"));
          }
        }
      }
    }
    catch (Exception ex)
    {
      CourtFilingUtils.showError(ex);
    }
    return result;
  }


  // Estrae dai dati dell'atto i valori relativi alle parti
  private void loadParties(Document document)
  {
    String actsPrefix = CourtFilingUtils.getPrefix(CourtFilingUtils.actsNamespace);
    // These are static lists shared across calls; clearing them first keeps repeated saves from
    // accumulating entries.
    CourtFilingUtils.plaintiffs.clear();
    CourtFilingUtils.defendants.clear();
    CourtFilingUtils.actLawyers.clear();
    NodeList actItems = null;

    // Attore
    actItems = document.getElementsByTagName(actsPrefix + "Attore");
    if (actItems != null && actItems.getLength() > 0)
    {
      for (int nActItem = 0; nActItem < actItems.getLength(); nActItem++)
      {
        // Estrae info relative all'attore
        Element actItem = (Element)actItems.item(nActItem);
        Party actor = parseParty(actItem);
        CourtFilingUtils.plaintiffs.add(actor);
      }
    }

    // Convenuto
    actItems = document.getElementsByTagName(actsPrefix + "Convenuto");
    if (actItems != null && actItems.getLength() > 0)
    {
      for (int nActItem = 0; nActItem < actItems.getLength(); nActItem++)
      {
        // Estrae info relative al convenuto
        Element actItem = (Element)actItems.item(nActItem);
        Party actor = parseParty(actItem);
        CourtFilingUtils.defendants.add(actor);
      }
    }

    // In assenza di attori e convenuti usa parti e controparti
    if (CourtFilingUtils.plaintiffs.isEmpty() && CourtFilingUtils.defendants.isEmpty())
    {
      // Parte
      actItems = document.getElementsByTagName(actsPrefix + "Parte");
      if (actItems != null && actItems.getLength() > 0)
      {
        for (int nActItem = 0; nActItem < actItems.getLength(); nActItem++)
        {
          // Estrae info relative alla parte
          Element actItem = (Element)actItems.item(nActItem);
          Party actor = parseParty(actItem);
          CourtFilingUtils.plaintiffs.add(actor);
        }
      }

      // Controparte
      actItems = document.getElementsByTagName(actsPrefix + "ControParte");
      if (actItems != null && actItems.getLength() > 0)
      {
        for (int nActItem = 0; nActItem < actItems.getLength(); nActItem++)
        {
          // Estrae info relative alla controparte
          Element actItem = (Element)actItems.item(nActItem);
          Party actor = parseParty(actItem);
          CourtFilingUtils.defendants.add(actor);
        }
      }
    }

    // Avvocato
    actItems = document.getElementsByTagName(actsPrefix + "Avvocato");
    if (actItems != null && actItems.getLength() > 0)
    {
      for (int nActItem = 0; nActItem < actItems.getLength(); nActItem++)
      {
        // Estrae info relative all'avvocato
        Element actItem = (Element)actItems.item(nActItem);
        Avvocato lawyer = parseLawyer(actItem);
        CourtFilingUtils.actLawyers.add(lawyer);
      }
    }

    // Contributo unificato
    CourtFilingUtils.valoreCausa = CourtFilingUtils.toItalianDecimal(CourtFilingUtils.valoreCausa);
    // Reset before reading, so an act without ContributoUnificato ends with hasContributo false
    // and an empty amount.
    CourtFilingUtils.hasContributo = false;
    CourtFilingUtils.contributo = "";
    actItems = document.getElementsByTagName(actsPrefix + "ContributoUnificato");
    if (actItems != null && actItems.getLength() > 0)
    {
      try
      {
        // Only the first ContributoUnificato element is read, and within it only the first
        // Importo.
        Element contEl = (Element)actItems.item(0);
        Vector<Element> dataItems = XmlUtils.getChildElements(contEl);
        if (dataItems != null && dataItems.size() > 0)
        {
          for (int nItem = 0; nItem < dataItems.size(); nItem++)
          {
            Element el = dataItems.elementAt(nItem);
            String elName = el.getNodeName();
            if (elName.equals(actsPrefix + "Importo"))
            {
              CourtFilingUtils.hasContributo = true;
              CourtFilingUtils.contributo = CourtFilingUtils.toItalianDecimal(XmlUtils.getTextValue(el));
              break;
            }
          }
        }
      }
      catch (Exception ex)
      {
        CourtFilingUtils.showError(ex);
      }
    }
  }


  // Restituisce l'elenco delle parti che non hanno avvocato impostato
  private static String partiesWithoutLawyer(Vector<Party> parties)
  {
    // Returns the uncovered party names separated by CRLF; an empty string means every party has a
    // lawyer.
    String result = "";

    // Analizza le parti
    for (int nParty = 0; nParty < parties.size(); nParty++)
    {
      // Flag da impostare con esito verifica per parte
      boolean actorFound = false;

      // Estrae la parte corrente
      Party actor = parties.elementAt(nParty);
      for (int nLawyer = 0; nLawyer < CourtFilingUtils.actLawyers.size(); nLawyer++)
      {
        // Estrae l'avvocato corrente
        Avvocato lawyer = (Avvocato)CourtFilingUtils.actLawyers.elementAt(nLawyer);
        if (lawyer.partiRappresentate != null)
        {
          // Verifica se l'avvocato è impostato come difensore della parte
          for (int nParte = 0; nParte < lawyer.partiRappresentate.size(); nParte++)
          {
            String parte = (String)lawyer.partiRappresentate.elementAt(nParte);
            // A party is covered when any lawyer's ref equals its ID exactly.
            if (parte.equals(actor.ID))
            {
              // C'è la corrispondenza
              actorFound = true;
              break;
            }
          }

          // Parte trovata: termina ricerca
          if (actorFound)
            break;
        }
      }

      // Verifica esito ricerca
      if (!actorFound)
      {
        // Parte senza avvocato
        if (result.length() > 0)
          result += "\r\n";
        // trim removes the separating blank when one of the two name parts is empty.
        result += (actor.denominazione + " " + actor.nome).trim();
      }
    }

    // Restituisce il risultato
    return result;
  }


  // Controlla che il soggetto sia stato compilato correttamente
  private static boolean checkPartyData(Party party, String tipo, String[] errorMessage)
  {
    // A party with naturaGiuridica "PFI" must have a nome. Rules are checked in order, and only
    // the first failure is reported.
    if (party.naturaGiuridica != null && party.naturaGiuridica.equals("PFI") && (party.nome == null || party.nome.length() <= 0))
    {
      // Dati mancanti per soggetto
      if (errorMessage != null && errorMessage.length > 0)
        errorMessage[0] = tipo + " \"" + party.denominazione + "\":\r\n" + "è necessario specificare anche il nome";
      return false;
    }

    // Se comunque presente il codice fiscale o la partita iva
    if (party.codiceFiscale == null || party.codiceFiscale.length() <= 0)
    {
      // Dati mancanti per soggetto
      if (errorMessage != null && errorMessage.length > 0)
        errorMessage[0] = tipo + " \"" + party.denominazione + "\":\r\n" + "è necessario specificare il codice fiscale o partita iva";
      return false;
    }

    // Esito positivo
    return true;
  }


  // Verifica che le parti abbiano i dati necessari
  private boolean checkParties(Document doc, String[] errorMessage)
  {
    // The checks run only for siecicAct; otherwise the result is always true.
    if (CourtFilingUtils.siecicAct)
    {
      // Crea il prefisso per il namespace
      String actsPrefix = CourtFilingUtils.getPrefix(CourtFilingUtils.actsNamespace);

      // Parte
      NodeList actItems = doc.getElementsByTagName(actsPrefix + "Parte");
      if (actItems != null && actItems.getLength() > 0)
      {
        for (int nActItem = 0; nActItem < actItems.getLength(); nActItem++)
        {
          // Estrae info relative al soggetto
          Element actItem = (Element)actItems.item(nActItem);
          Party actor = parseParty(actItem);
          // Stops at the first invalid party, so errorMessage describes that party only.
          if (!checkPartyData(actor, "Parte", errorMessage))
          {
            // Errore nella struttura dati
            return false;
          }
        }
      }

      // Controparte
      actItems = doc.getElementsByTagName(actsPrefix + "ControParte");
      if (actItems != null && actItems.getLength() > 0)
      {
        for (int nActItem = 0; nActItem < actItems.getLength(); nActItem++)
        {
          // Estrae info relative alla controparte
          Element actItem = (Element)actItems.item(nActItem);
          Party actor = parseParty(actItem);
          if (!checkPartyData(actor, "Controparte", errorMessage))
          {
            // Errore nella struttura dati
            return false;
          }
        }
      }
    }

    // Esito positivo
    return true;
  }


  // Verifica se il filing sia completo e valido
  public final boolean validateAct(String[] errorMessage)
  {
    // Verifica che sia disponibile il modello del filing
    if (schemaModel == null)
      return false;

    // Salva i valori inseriti
    SchemaFormPanel.saveValues(schemaModel);

    // Crea un documento contenente il filing
    Document doc = null;
    // Any failure building the document becomes a false result, with the exception text in
    // errorMessage.
    try
    {
      // Protegge generazione con blocco try-catch
      doc = SchemaTreeBuilder.toDocument(schemaModel);
    }
    catch (Throwable ex)
    {
      ex.printStackTrace(System.out);
      if (errorMessage != null && errorMessage.length > 0)
        errorMessage[0] = ex.toString();
      return false;
    }

    // Esegue la verifica delle parti
    if (!checkParties(doc, errorMessage))
      return false;

    // Esito positivo
    return true;
  }


  // Salva il filing
  public final boolean saveAct(boolean isValidation)
  {
    // Azzera flag modalità lettura
    this.isReadOnly = false;

    // Se esiste già una busta per l'atto
    if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "Atto.enc"))
    {
      if (isValidation)
      {
        // Richiede se mantenere busta o rigenerarla totalmente
        final String[] buttons = { "Mantieni", "Rigenera", "Annulla" };
        String msg = "Per questo atto è già presente una busta.\r\n" + "Mantenere la busta presente o rigenerarne una nuova?";
        int response = JOptionPane.showOptionDialog(this, "ATTENZIONE\n" + msg, "SL pct", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, "Annulla");
        // The result is an index into buttons: 0 keeps, 1 regenerates, and 2 or CLOSED_OPTION (-1)
        // cancels.
        switch (response)
        {
          case 0:
            // Attiva solo visualizzazione
            this.isReadOnly = true;
            break;
          case 1:
            // Attiva salvataggio rigenerando busta
            this.isReadOnly = false;
            break;
          default:
            // Annulla
            return false;
        }

        // Esegue procedura rigenerazione se attivata
        if (!this.isReadOnly)
        {
          // Richiede conferma operazione
          final int CONFIRMATION_RESPONSE = CourtFilingUtils.askConfirmDefault(this, "ATTENZIONE\n" + "Si è scelto di rigenerare completamente la busta.\r\n" + "Se si prosegue questa busta verrà INVALIDATA, dovrà essere " + "rielaborata e rifirmata.\r\n" + "Proseguire?", JOptionPane.YES_NO_OPTION);
          if (CONFIRMATION_RESPONSE != JOptionPane.YES_OPTION)
            return false;

          // Se in modalità none deve resettare riferimento documento atto principale
          if (CourtFilingUtils.connectionMode == EditMode.evoslNone)
          {
            // Azzera indicazione atto principale
            CourtFilingUtils.mainActPath = "";

            // Elimina tutti gli allegati
            CourtFilingUtils.attachments.clear();
          }
        }
      }
      else
      {
        // Richiede conferma per invalidare la busta esistente
        int CONFIRMATION_RESPONSE = CourtFilingUtils.askConfirmDefault(this, "ATTENZIONE\n" + "Per questo atto è già presente una busta.\r\n" + "Il salvataggio di eventuali modifiche ai dati dell'atto comporterà " + "l'INVALIDAZIONE della busta creata in precedenza.\r\n" + "Salvare comunque?", JOptionPane.YES_NO_OPTION);
        if (CONFIRMATION_RESPONSE != JOptionPane.YES_OPTION)
          return false;
      }
    }

    // In sola lettura non esegue il salvataggio
    if (this.isReadOnly)
      return true;

    // Verifica che sia disponibile il modello del filing
    if (this.schemaModel == null)
    {
      // Mostra messaggio
      CourtFilingUtils.showMessage("schemaModel non impostato: impossibile creare file xml", JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // Salva i valori inseriti
    SchemaFormPanel.saveValues(this.schemaModel);

    // Crea un documento contenente il filing
    Document doc = null;
    try
    {
      // Protegge generazione con blocco try-catch
      doc = SchemaTreeBuilder.toDocument(schemaModel);
    }
    catch (Throwable ex)
    {
      CourtFilingUtils.showError(ex);
      return false;
    }

    // Se è richiesta la convalida verifica elementi necessari
    if (isValidation)
    {
      // Esegue la verifica delle parti
      String[] tempMessage = new String[1];
      if (!checkParties(doc, tempMessage))
      {
        // Segnala errore nella struttura dati
        CourtFilingUtils.showMessage(tempMessage[0], JOptionPane.ERROR_MESSAGE);
        return false;
      }
      else
      {
        // Crea un gestore per gli eventi della convalida
        AnagraficaXmlHandler handler = new AnagraficaXmlHandler();

        // Protegge la verifica con blocco try-catch
        try
        {
          // Converte l'oggetto Document in stringa
          String xml = XmlUtils.serialize(doc);

          // Recupera lo schema
          SchemaFactory sfactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
          Schema schema = sfactory.newSchema(new File(this.schemaFile));
          ValidatorHandler vhandler = schema.newValidatorHandler();
          vhandler.setContentHandler(handler);
          vhandler.setErrorHandler(handler);

          // Crea il parser
          XMLReader parser = XMLReaderFactory.createXMLReader();
          parser.setContentHandler(vhandler);

          // Legge il testo della stringa
          InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8")));
          parser.parse(source);
        }
        catch (Exception ex)
        {
          // Segnala errore
          CourtFilingUtils.showError(ex);
          return false;
        }

        // Verifica se trovato errore nel documento
        if (!handler.valid)
          return false;

        // Verifica che sia indicata la cartella di destinazione del filing
        if (CourtFilingUtils.officeName == null || CourtFilingUtils.officeName.length() == 0 || CourtFilingUtils.officeName.equals(CourtFilingUtils.lastOfficeCode))
        {
          // Ricava la cartella dal codice ufficio
          CourtFilingUtils.officeName = CourtFilingUtils.officeNameByCode(CourtFilingUtils.lastOfficeCode);
        }

        // Carica l'elenco delle parti
        loadParties(doc);

        // Verifica che l'avvocato mittente sia tra gli avvocati del procedimento
        if (CourtFilingUtils.lawyerSectionEnabled)
        {
          // The sender is accepted only when a lawyer's codiceFiscale equals senderFiscalCode
          // exactly; lawyers without one are skipped.
          boolean senderNotFound = true;
          for (int nLawyer = 0; nLawyer < CourtFilingUtils.actLawyers.size(); nLawyer++)
          {
            // Estrae l'avvocato corrente
            Avvocato lawyer = (Avvocato)CourtFilingUtils.actLawyers.elementAt(nLawyer);
            if (lawyer.codiceFiscale != null)
            {
              if (lawyer.codiceFiscale.equals(CourtFilingUtils.senderFiscalCode))
              {
                // L'avvocato è presente tra gli avvocati
                senderNotFound = false;
                break;
              }
            }
          }

          // Se l'avvocato non è tra gli avvocati
          if (senderNotFound)
          {
            CourtFilingUtils.showMessage("L'avvocato mittente non è stato inserito tra gli avvocati del procedimento", JOptionPane.ERROR_MESSAGE);
            return false;
          }
        }

        // Controlla che le parti rappresentate abbiano un avvocato
        if (CourtFilingUtils.introductiveAct && CourtFilingUtils.actLawyers.size() > 0)
        {
          // Only the first lawyer's first represented party decides which side is checked. If it
          // is a plaintiff, all plaintiffs must have a lawyer; else if it is a defendant, all
          // defendants. If it matches neither, nothing is checked. Uncovered parties only trigger
          // a prompt, so the user can still go on.
          boolean mainFound = false;
          boolean cpFound = false;

          // Estrae il primo avvocato indicato
          Avvocato representative = (Avvocato)CourtFilingUtils.actLawyers.elementAt(0);
          if (representative.partiRappresentate != null && representative.partiRappresentate.size() > 0)
          {
            String defender = (String)representative.partiRappresentate.elementAt(0);

            // Analizza parte
            for (int nActor = 0; nActor < CourtFilingUtils.plaintiffs.size(); nActor++)
            {
              // Estrae la parte corrente
              Party actor = (Party)CourtFilingUtils.plaintiffs.elementAt(nActor);
              if (defender.equals(actor.ID))
              {
                // C'è la corrispondenza
                mainFound = true;
                break;
              }
            }

            // Se non trovato controlla controparti
            if (!mainFound)
            {
              for (int nActor = 0; nActor < CourtFilingUtils.defendants.size(); nActor++)
              {
                // Estrae la controparte corrente
                Party addressee = (Party)CourtFilingUtils.defendants.elementAt(nActor);
                if (defender.equals(addressee.ID))
                {
                  // C'è la corrispondenza
                  cpFound = true;
                  break;
                }
              }
            }

            // Controllo parti principali
            if (mainFound)
            {
              // Costruisce eventuale messaggio di errore
              String errorList = partiesWithoutLawyer(CourtFilingUtils.plaintiffs);
              if (errorList.length() > 0)
              {
                // Costruisce messaggio di errore
                String msg = "Alle seguenti parti non è stato impostato l'avvocato:\r\n" + errorList + "\r\n" + "Proseguire comunque?";

                // Mostra richiesta conferma
                int OVERRIDE_RESPONSE = CourtFilingUtils.askConfirmDefault(this, "ATTENZIONE\n" + msg, JOptionPane.YES_NO_OPTION);
                if (OVERRIDE_RESPONSE != JOptionPane.YES_OPTION)
                  return false;
              }
            }
            else if (cpFound)
            {
              // Costruisce eventuale messaggio di errore
              String errorList = partiesWithoutLawyer(CourtFilingUtils.defendants);
              if (errorList.length() > 0)
              {
                // Costruisce messaggio di errore
                String msg = "Alle seguenti controparti non è stato impostato l'avvocato:\r\n" + errorList + "\r\n" + "Proseguire comunque?";

                // Mostra richiesta conferma
                int OVERRIDE_RESPONSE = CourtFilingUtils.askConfirmDefault(this, "ATTENZIONE\n" + msg, JOptionPane.YES_NO_OPTION);
                if (OVERRIDE_RESPONSE != JOptionPane.YES_OPTION)
                  return false;
              }
            }
          }
        }
      }
    }

    // Esegue salvataggio nella cartella
    String normalizedDir = CourtFilingUtils.outputFolder;
    // The trailing separator is stripped only for the File object. Elsewhere outputFolder is
    // concatenated with file names, so it must end with a separator.
    if (normalizedDir.endsWith(File.separator))
      normalizedDir = normalizedDir.substring(0, normalizedDir.length() - 1);
    File outputFolder = new File(normalizedDir);
    if (!outputFolder.exists())
    {
      // Crea nuova cartella di salvataggio
      try
      {
        // Reached only when the folder did not exist yet; the identifying fields are locked from
        // then on.
        outputFolder.mkdirs();

        // Blocca i campi identificativi del FilingPanel
        if (this.editorPanel != null)
        {
          if (this.editorPanel instanceof FilingPanel)
          {
            FilingPanel firstPanel = (FilingPanel)this.editorPanel;
            firstPanel.codFiscSenderCombo.setEnabled(false);
            firstPanel.cartellaCombo.setEnabled(false);
            firstPanel.idBustaField.setEnabled(false);
            firstPanel.getNuovoButton().setVisible(true);
          }
        }
      }
      catch (Throwable ex)
      {
        CourtFilingUtils.showError(ex);
        return false;
      }
    }
    // Elimina file modificabili se si crea un nuovo deposito
    if (CourtFilingUtils.connectionMode == EditMode.evoslInserimento)
      CourtFilingUtils.deleteFile(CourtFilingUtils.outputFolder + "pratica.xml");

    // Se in modalità none elimina tutti i file invece di seguire la normale procedura di cancellazione
    if (CourtFilingUtils.connectionMode == EditMode.evoslNone)
    {
      // Elimina l'intero contenuto della cartella di output
      if (!CourtFilingUtils.deleteDirectoryContents(CourtFilingUtils.outputFolder))
      {
        // Mostra messaggio informativo
        CourtFilingUtils.showMessage("Impossibile ripulire la cartella:\r\n" + CourtFilingUtils.outputFolder, JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    else
    {
      // Elimina sicuramente file di invio precedente
      if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "Atto.enc"))
      {
        // Elimina file firmati non validi
        P7mSigner.deleteP7mFile(CourtFilingUtils.mainActPath);
        P7mSigner.deleteP7mFile(CourtFilingUtils.outputFolder + "DatiAtto.xml");
        for (int nAttach = 0; nAttach < CourtFilingUtils.attachments.size(); nAttach++)
        {
          AttachmentInfo attInfo = (AttachmentInfo)CourtFilingUtils.attachments.elementAt(nAttach);
          P7mSigner.deleteP7mFile(attInfo.filePath);
        }
      }
      // Atto.enc and its ".test" companion are deleted on every save outside evoslNone.
      CourtFilingUtils.deleteFile(CourtFilingUtils.outputFolder + "Atto.enc");
      CourtFilingUtils.deleteFile(CourtFilingUtils.outputFolder + "Atto.enc" + ".test");
    }

    // Aggiorna il FilingPanel
    if (this.editorPanel != null)
    {
      if (this.editorPanel instanceof FilingPanel)
      {
        FilingPanel firstPanel = (FilingPanel)editorPanel;
        try
        {
          // Salva le impostazioni
          firstPanel.saveSettings();
          // Settings are saved before the fields are disabled. A failure is shown but does not
          // stop the XML from being written.
          firstPanel.setFieldsEnabled(false);
        }
        catch (Throwable ex)
        {
          CourtFilingUtils.showError(ex);
        }
      }
    }

    // Salvataggio XML
    try
    {
      // DatiAtto.xml is written last, after the old envelope files are gone, so a failure here
      // leaves no envelope in the folder.
      XmlUtils.saveDocument(CourtFilingUtils.outputFolder + "DatiAtto.xml", doc);
    }
    catch (Exception ex)
    {
      CourtFilingUtils.showError(ex);
      return false;
    }

    // Esito positivo
    return true;
  }


  // Funzione da eseguire utilizzando il pulsante completa
  @Override
  public final void onComplete()
  {
    // Salva l'atto, utilizzando la modalità di validazione
    if (saveAct(true))
      showEnvelopeView();
  }


  // Passa alla modalità modifica
  public final void startEditing()
  {
    // Calcola offset in altezza per contenuto
    this.contentHeight = CourtFilingUtils.contentPaneHeight - getButtonPanel().getPreferredSize().height;

    // Se in modalità modifica resetta cartella registro
    if (CourtFilingUtils.connectionMode == EditMode.evoslModifica)
    {
      // Resetta la cartella registro
      CourtFilingUtils.lastOfficeCode = "";
      CourtFilingUtils.officeName = "";
    }

    // Crea il pannello dati del filing
    FilingPanel firstPanel = new FilingPanel(CourtFilingUtils.windowWidth, this.contentHeight);
    this.editorPanel = firstPanel;

    // Inizializza il pannello
    firstPanel.onRegistroChanged();

    try
    {
      // Carica le impostazioni
      firstPanel.loadSettings();
    }
    catch (Throwable ex)
    {
      CourtFilingUtils.showError(ex);
    }
    if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
    {
      // Imposta il codice fiscale del mittente
      firstPanel.codFiscSenderCombo.setSelectedIndex(-1);
      firstPanel.codFiscSenderCombo.setValue(CourtFilingUtils.senderFiscalCode);
      if (firstPanel.codFiscSenderCombo.getSelectedIndex() < 0)
      {
        // Codice fiscale non presente nell'elenco
        firstPanel.codFiscSenderCombo.insertItemAt(CourtFilingUtils.senderFiscalCode, firstPanel.codFiscSenderCombo.getItemCount());
        firstPanel.codFiscSenderCombo.setValue(CourtFilingUtils.senderFiscalCode);
      }
      if (CourtFilingUtils.connectionMode == EditMode.evoslModifica)
      {
        firstPanel.codFiscSenderCombo.setEnabled(false);
        firstPanel.setFieldsEnabled(false);
      }
    }

    // Modifica stato iniziale pulsanti wizard
    getMonitorPanel().setVisible(false);
    getBackButton().setEnabled(false);

    // Imposta modalità editing
    this.editing = true;
    this.add(editorPanel, BorderLayout.CENTER);

    // Impone refresh
    this.revalidate();
    this.repaint();

    // Aggiorna stato icone pannello inferiore
    updateIconVisibility();

    // Se già presente un file di deposito del filing attiva la modalità view
    if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "Atto.enc"))
      this.isReadOnly = true;

    // Se in modalità modifica visualizza busta in modalità lettura
    if (CourtFilingUtils.connectionMode == EditMode.evoslModifica)
    {
      if (isReadOnly)
      {
        // Mostra direttamente busta modalità lettura
        this.remove(editorPanel);
        this.editing = false;
        showEnvelopeView();
        getBackButton().setEnabled(true);
      }
    }
  }


  // Verifica che non ci siano dati inseriti
  public final boolean isDataEmpty()
  {
    // A null state or a null item list counts as empty.
    if (state != null)
    {
      if (state.items != null)
      {
        if (state.items.size() > 0)
          return false;
      }
    }
    return true;
  }


  // Cancella tutti i dati inseriti
  public final void clearData()
  {
    // Requires state and state.items to be non-null, unlike isDataEmpty.
    state.items.clear();
    state.finished = false;
    state.index = 0;
    shownSteps = 0;
    finalStep = false;
    refreshStepList();
    System.gc();
  }


  // Mostra riepilogo busta
  void showEnvelopeView()
  {
    // Rimuove il pannello corrente
    WizardStep info = currentEntry(state);
    if (info != null)
      this.remove(info.panel);

    // Crea nuovo pannello di visualizzazione
    this.viewPanel = new BustaPanel(editorPanel, schemaPackage, schemaRootName, isReadOnly, CourtFilingUtils.contentPaneWidth, contentHeight);

    // Modifica visibilità pulsanti
    getMonitorPanel().setVisible(false);
    getNextButton().setEnabled(false);

    // Abilita modalità visualizzazione
    this.viewing = true;
    this.add(viewPanel, BorderLayout.CENTER);

    // Impone refresh
    this.revalidate();
    this.repaint();

    // Disabilita le voci di menu
    owner.certificatesMenuItem.setEnabled(false);
    owner.actsMenuItem.setEnabled(false);
    owner.updatesMenuItem.setEnabled(false);

    // Aggiorna visibilità icone
    updateIconVisibility();
  }


  // Avanza di uno step nella compilazione del form
  @Override
  public final void goNext(ActionEvent evt)
  {
    try
    {
      // Fuori dall'editor avanza nel wizard
      if (!this.editing)
      {
        super.goNext(evt);

        // Abilita sempre pulsante Indietro
        getBackButton().setVisible(true);
        getBackButton().setEnabled(true);
      }
      else if (editorPanel != null)
      {
        // Richiede la verifica dei dati
        String[] schemaFileOut = new String[1];
        String[] packageOut = new String[1];
        String[] rootNameOut = new String[1];
        boolean[] resetAll = new boolean[1];
        boolean isDataValid = false;
        // Only a FilingPanel can validate; any other editor leaves isDataValid false, and Next
        // does nothing.
        if (editorPanel instanceof FilingPanel)
        {
          // Verifica dati per il filing standard
          isDataValid = ((FilingPanel)editorPanel).prepareDeposit(schemaFileOut, packageOut, rootNameOut, resetAll);
        }
        if (isDataValid)
        {
          // In modalità none con busta già presente mostra direttamente la busta
          if (CourtFilingUtils.connectionMode == EditMode.evoslNone && this.firstTime && isReadOnly)
          {
            // Azzera i dati inseriti
            clearData();
            this.firstTime = false;

            // Mostra direttamente busta modalità lettura
            this.remove(editorPanel);
            this.editing = false;
            showEnvelopeView();
            getBackButton().setEnabled(true);
            return;
          }

          // Resetta l'intero filing se non ci sono dati
          if (isDataEmpty())
            resetAll[0] = true;

          // Torna alla modalità normale
          this.remove(editorPanel);
          this.editing = false;

          // Modifica visibilità pulsanti
          getMonitorPanel().setVisible(true);
          owner.certificatesMenuItem.setEnabled(false);
          owner.actsMenuItem.setEnabled(false);
          owner.updatesMenuItem.setEnabled(false);

          // Verifica se richiesto resettare tutti i parametri
          if (resetAll[0] || !schemaFileOut[0].equals(schemaFile) || !packageOut[0].equals(schemaPackage) || !rootNameOut[0].equals(schemaRootName))
          {
            // Resetta i dati esistenti
            clearData();

            // Imposta nuovo file schema e package
            schemaFile = schemaFileOut[0];
            schemaPackage = packageOut[0];
            schemaRootName = rootNameOut[0];

            // Se attiva la registrazione eventi
            if (CourtFilingUtils.debugMode)
              CourtFilingUtils.readCustomWizTable();

            // Protegge inizializzazione con blocco try-catch
            try
            {
              // Carica il modello dal nuovo file xsd
              loadSchema(schemaFile, schemaPackage, rootNameOut[0]);
            }
            catch (Throwable ex)
            {
              // A failed schema load returns to the data editor.
              CourtFilingUtils.showError(ex);
              showEditor();
              return;
            }
          }
          else
          {
            // Resetta solo lo stato della struttura dati
            resetState(state);

            // Forza visualizzazione elemento corrente
            SchemaFormPanel lastPanel = currentStep(state);
            finalStep = false;
            showStep(lastPanel, false);

            // Abilita sempre pulsante Indietro
            getBackButton().setVisible(true);
            getBackButton().setEnabled(true);
          }
        }
      }
    }
    catch (Throwable ex)
    {
      CourtFilingUtils.showError(ex);
    }

    // Aggiorna attributi icone
    updateIconVisibility();
  }


  // Mostra di nuovo l'editor dei dati
  private void showEditor()
  {
    // Modifica visibilità pulsanti
    getMonitorPanel().setVisible(false);
    getNextButton().setEnabled(true);
    getBackButton().setEnabled(false);

    // Abilita modalità editing
    this.editing = true;

    // Riabilita le voci di menu
    owner.certificatesMenuItem.setEnabled(true);
    owner.actsMenuItem.setEnabled(true);
    owner.updatesMenuItem.setEnabled(true);

    // Reattiva editor
    this.add(editorPanel, BorderLayout.CENTER);

    // Impone refresh
    this.revalidate();
    this.repaint();
  }


  // Retrocede di uno step nella compilazione del form
  @Override
  public final void goBack(ActionEvent evt)
  {
    // Three cases. On the first wizard step, Back returns to the editor. From the summary, it
    // returns to the current step, or to the editor if there is none. Otherwise it moves back one
    // step.
    if (!this.editing && !viewing && this.isAtStart(state))
    {
      // Elimina il pannello corrente
      WizardStep info = currentEntry(state);
      this.remove(info.panel);

      // Mostra il pannello primario
      showEditor();
    }
    else if (viewing)
    {
      // Se in modalità visualizzazione chiude il riepilogo
      this.remove(viewPanel);
      this.viewing = false;
      // Dropped so the next summary builds a fresh BustaPanel.
      viewPanel = null;
      getMonitorPanel().setVisible(true);

      // Seleziona di nuovo il pannello corrente
      finalStep = false;
      SchemaFormPanel currentPanel = currentStep(state);
      if (currentPanel != null)
      {
        showStep(currentPanel, false);

        // Modifica stato pulsanti wizard
        getNextButton().setEnabled(true);
        getBackButton().setVisible(true);
        getBackButton().setEnabled(true);
      }
      else
      {
        // Nessun pannello disponibile: torna all'editor
        showEditor();
      }
    }
    else
    {
      // Retrocede di uno step
      super.goBack(evt);

      // Abilita sempre pulsante Indietro
      getBackButton().setVisible(true);
      getBackButton().setEnabled(true);
    }

    // Aggiorna stato icone pannello inferiore
    updateIconVisibility();
  }
}
