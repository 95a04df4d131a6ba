package cgn.csta.configdb.entity;

/**
 * Die Konfigurations-Flags.
 */
public enum ConfigFlags
{
	/** Kein Flag gesetzt */
	NONE,
	
	/** Als Passwort darstellen */
	PASSWORD,
	
	/** nicht im UI anzeigen */
	HIDDEN,
}
