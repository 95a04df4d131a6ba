/*
 * JPA entity for one translated text in tbl_language_resources, keyed by a composite
 * LanguageResourceId of locale and key; getKey and getLocale read through that id.
 */
package cgn.csta.configdb.entity;

import java.io.Serializable;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Tabelle, die die Übersetzungen enthält.
 */
@Entity
@Table(name="tbl_language_resources")
public class LanguageResource implements Serializable
{


	@Id
	private LanguageResourceId id;
	
	@Column(name="value")
	private String value;
	
	/**
	 * No-argument constructor for JPA; it leaves id null, so getKey and getLocale throw until
	 * setId is called or the entity is loaded.
	 */
	public LanguageResource()
	{
		
	}
	
	/**
	 * Konstruktor.
	 * @param locale die Sprache
	 * @param key der Schluessel
	 * @param value die Übersetzung
	 */
	public LanguageResource(Locale locale, String key, String value)
	{
		id = new LanguageResourceId(locale, key);
		this.value = value;
	}

	public String getKey()
	{
		return id.getKey();
	}

	public Locale getLocale()
	{
		return id.getLocale();
	}

	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}

	public LanguageResourceId getId()
	{
		return id;
	}

	public void setId(LanguageResourceId id)
	{
		this.id = id;
	}
	
	
}
