/*
 * Command-line tool that prints one configuration value looked up by component type name,
 * component name and configuration name. main checks the arguments, and the constructor opens an
 * EntityManager for the configDB persistence unit, exiting with 1 if that fails. execute runs a
 * named query with the three values. A found value is printed with exit code 0, otherwise "No
 * result." is printed with exit code 1.
 */
package cgn.csta.configdb.main;

import cgn.csta.configdb.entity.Configuration;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

public class Select {

	private String componentTypeName;
	private String componentName;
	private String name;
	private EntityManager em;

	public static void main(String[] args) {
		// Arguments beyond the third are ignored.
		if (args.length < 3) {
			System.err.println(
					"This application expects 3 parameters: component type name, component name, configuration name");
			System.exit(1);
		}
		String result = new Select(args[0], args[1], args[2]).execute();
		if (result != null) {
			System.out.println(result);
			System.exit(0);
		} else {
			System.err.println("No result.");
			System.exit(1);
		}
	}

	public Select(String componentTypeName, String componentName, String configurationName) {
		this.componentTypeName = componentTypeName;
		this.componentName = componentName;
		this.name = configurationName;

		try {
			EntityManagerFactory emf = Persistence.createEntityManagerFactory("configDB");
			em = emf.createEntityManager();
		} catch (PersistenceException ex) {
			System.err.println(ex);
			System.exit(1);
		}
	}

	public String execute() {
		Query query = em.createNamedQuery("getConfigurationByNameAndComponentTypeNameAndComponentName");
		query.setParameter("componentTypeName", componentTypeName);
		query.setParameter("componentName", componentName);
		query.setParameter("name", name);
		List<Configuration> result = query.getResultList();
		if (result.isEmpty()) {
			return null;
		} else {
			// When several rows match, the first in query result order is used. A null value makes
			// main report no result.
			return result.get(0).getValue();
		}
	}
}
