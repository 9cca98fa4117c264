package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Inoltra il click del mouse sul tasto al pannello proprietario.
 *
 */
final class OggettoButtonActionListener implements ActionListener {

	/**
	 * Pannello nel quale inoltrare l'evento generato dal componente grafico.
	 */
	private FilingPanel owner;

	/**
	 * Inizializza l'inoltro degli eventi al pannello.
	 * 
	 * @param ownerParam Classe che ospitera' l'evento.
	 */
	OggettoButtonActionListener(FilingPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Sviluppa la chiamata dell'evento gestito dal pannello.
	 * 
	 * @param
	 * ae che e' associato all'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// onOggettoButton is static, so the panel that owns this listener is passed along as the
		// target of the event.
		FilingPanel.onOggettoButton(owner, ae);
	}

}
