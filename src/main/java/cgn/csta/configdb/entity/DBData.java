package cgn.csta.configdb.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Tabelle mit Daten der Datenbank selbst, z.B. configVersion und structureVersion.
 */
@Entity
@Table(name="tbl_dbdata")
public class DBData implements Serializable
{
	@Id
	@Column(name="key")
	private String key;

	@Column(name="value")
	private String value;

	public DBData()
	{

	}

	/**
	 * Konstruktor.
	 * @param key der Schluessel
	 * @param value der Wert
	 */
	public DBData(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
