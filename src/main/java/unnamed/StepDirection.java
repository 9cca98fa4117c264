package unnamed;

/**
 * Elenco delle possibili direzioni di navigazione
 */
public enum StepDirection { // step-direction
	/** Propaga all'elemento il passo successivo */
	wdAvanti,
	/** Propaga all'elemento il passo precedente */
	wdIndietro
}
