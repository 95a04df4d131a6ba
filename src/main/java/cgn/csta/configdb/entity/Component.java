package cgn.csta.configdb.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * Tabelle der Komponenten.
 */
@Entity
@Table(name="tbl_components")
public class Component implements Serializable
{
	@Id
	@GeneratedValue(generator="increment")
	@GenericGenerator(name="increment", strategy="increment")
	@Column(name="id")
	private Integer id;

	@Column(name="name")
	private String name;

	@ManyToOne
	@JoinColumn(name="id_component_type")
	private ComponentType componentType;

	/** Die Konfigurationsparameter, gepflegt von der Seite des Parameters */
	@OneToMany(mappedBy="component")
	private List<Configuration> configurations = new ArrayList<Configuration>();

	/** Komponente erhaelt nach einer Aenderung eine Reload Nachricht; nur in der Datenbank gesetzt */
	@Column(name="reload")
	private boolean reload;

	public Component()
	{

	}

	/**
	 * Konstruktor.
	 * @param componentType der Typ
	 * @param name der Name der Komponente
	 */
	public Component(ComponentType componentType, String name)
	{
		this.componentType = componentType;
		this.name = name;
	}

	public Integer getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ComponentType getComponentType()
	{
		return componentType;
	}

	public List<Configuration> getConfigurations()
	{
		return configurations;
	}

	public boolean isReload()
	{
		return reload;
	}
}
