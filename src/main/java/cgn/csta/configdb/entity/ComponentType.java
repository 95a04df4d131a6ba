/*
 * Maps one row of the component type table: an incremented integer id, a name, and the inverse
 * list of the components that refer to this type through their component type column. The
 * component owns that foreign key, so only setting the type on a component changes the table;
 * adding to this list alone writes nothing.
 */
package cgn.csta.configdb.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * Tabelle der Komponententypen.
 */
@Entity
@Table(name="tbl_component_types")
public class ComponentType implements Serializable
{
	@Id
	@GeneratedValue(generator="increment")
	@GenericGenerator(name="increment", strategy="increment")
	@Column(name="id")
	private Integer id;

	@Column(name="name")
	private String name;

	/** Die Komponenten dieses Typs, gepflegt von der Seite der Komponente */
	@OneToMany(mappedBy="componentType")
	private List<Component> components = new ArrayList<Component>();

	/**
	 * No-argument constructor that JPA needs to build instances from loaded rows.
	 */
	public ComponentType()
	{

	}

	/**
	 * Konstruktor.
	 * @param name der Name des Typs
	 */
	public ComponentType(String name)
	{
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

	public List<Component> getComponents()
	{
		return components;
	}
}
