/*
 * Maps one configuration parameter to its owning component, with a name, a string value, a flag
 * and the key of its description text. The named query finds a parameter by its own name, the
 * component's name and the type's name, navigating from the parameter through its component to the
 * component's type, so callers can address a parameter by those three names instead of an id. As
 * the owning side of the component relation, this entity writes the component foreign key.
 */
package cgn.csta.configdb.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * Tabelle der Konfigurationsparameter einer Komponente.
 */
@Entity
@Table(name="tbl_configurations")
@NamedQuery(name="getConfigurationByNameAndComponentTypeNameAndComponentName",
		query="SELECT c FROM Configuration c WHERE c.name=:name AND c.component.name=:componentName"
				+ " AND c.component.componentType.name=:componentTypeName")
public class Configuration implements Serializable
{
	/**
	 * Hibernate's increment strategy reads the highest stored id once and then counts up in memory
	 * for each new row.
	 */
	@Id
	@GeneratedValue(generator="increment")
	@GenericGenerator(name="increment", strategy="increment")
	@Column(name="id")
	private Integer id;

	@ManyToOne
	@JoinColumn(name="id_component")
	private Component component;

	@Column(name="name")
	private String name;

	@Column(name="value")
	private String value;

	/**
	 * Stored and read back through the ConfigFlags type as declared; the setter replaces it
	 * without further checks.
	 */
	@Column(name="flag")
	private ConfigFlags flag;

	/** Schluessel des Beschreibungstextes in tbl_language_resources */
	@Column(name="description")
	private String description;

	public Configuration()
	{

	}

	/**
	 * Konstruktor.
	 * @param component die Komponente
	 * @param name der Name des Parameters
	 * @param value der Wert
	 * @param flag das Flag
	 * @param description der Schluessel des Beschreibungstextes, &lt;Komponenten-Id&gt;_&lt;Name&gt;
	 */
	public Configuration(Component component, String name, String value, ConfigFlags flag, String description)
	{
		// The description key is stored exactly as passed; the constructor does not build it from
		// the component and name.
		this.component = component;
		this.name = name;
		this.value = value;
		this.flag = flag;
		this.description = description;
	}

	public Integer getId()
	{
		return id;
	}

	public Component getComponent()
	{
		return component;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Changes only the name; the description key given at construction stays as it was.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public ConfigFlags getFlag()
	{
		return flag;
	}

	public void setFlag(ConfigFlags flag)
	{
		this.flag = flag;
	}

	public String getDescription()
	{
		return description;
	}
}
