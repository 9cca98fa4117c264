/*
 * Passes the Annulla click to the owning AvvocatoDialog's cancel; unlike ConfermaListener it
 * validates nothing and copies nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AnnullaListener implements ActionListener
{
	//La form propietaria del listener
	private AvvocatoDialog dialog = null;
	
	//Costruttore
	AnnullaListener(AvvocatoDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent event)
	{
		this.dialog.cancel();		
	}
}
