/*
 * Composite key of a translated text, made of a locale and a text key and embedded in the entity
 * that holds the text. Equality and the hash both use exactly these two fields and tolerate nulls,
 * so two ids with the same locale and key match in maps and in the persistence context.
 */
package cgn.csta.configdb.entity;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Id einer Uebersetzung: Sprache und Schluessel.
 */
@Embeddable
public class LanguageResourceId implements Serializable
{
	@Column(name="locale")
	private Locale locale;

	@Column(name="key")
	private String key;

	public LanguageResourceId()
	{

	}

	/**
	 * Konstruktor.
	 * @param locale die Sprache
	 * @param key der Schluessel
	 */
	public LanguageResourceId(Locale locale, String key)
	{
		this.locale = locale;
		this.key = key;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public String getKey()
	{
		return key;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof LanguageResourceId))
		{
			return false;
		}
		LanguageResourceId other = (LanguageResourceId) obj;
		return Objects.equals(locale, other.locale) && Objects.equals(key, other.key);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(locale, key);
	}
}
