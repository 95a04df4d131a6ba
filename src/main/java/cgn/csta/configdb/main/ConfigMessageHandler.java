/*
 * Answers configuration-database requests: handleMessage switches on the message type, calls one
 * private handler and wraps its result in the matching reply message. Each handler opens its own
 * EntityManager from the shared factory, reads or changes components, configuration entries,
 * component types or translations, and closes it when done. Every write runs in one transaction,
 * and a RuntimeException during it rolls the transaction back and turns the reply into ACK_NOK. A
 * successful configuration write is passed to ReloadMessageSender, and a reload request hands the
 * component to UpdateProperties according to its type name.
 */
package cgn.csta.configdb.main;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdb.entity.Component;
import cgn.csta.configdb.entity.ComponentType;
import cgn.csta.configdb.entity.ConfigFlags;
import cgn.csta.configdb.entity.Configuration;
import cgn.csta.configdb.entity.LanguageResource;
import cgn.csta.configdb.entity.LanguageResourceId;
import cgn.csta.proto.server.MessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Der Message Handler, um die Nachrichten fuer die Config-DB zu beantworten.
 */
public class ConfigMessageHandler implements MessageHandler<ConfigMsg.ConfigMessage>
{
	/** Logger */
	private static final Logger logger = Logger.getLogger(ConfigMessageHandler.class);

	/** EntitiyManagerFactory */
	private EntityManagerFactory emf;

	/**
	 * Konstruktor.
	 */
	public ConfigMessageHandler()
	{
		// One factory for the persistence unit configDB is built per handler instance and shared
		// by all requests; each handler method opens and closes its own EntityManager from it.
		emf = Persistence.createEntityManagerFactory("configDB");
	}

	/**
	 * 
	 * @param request die eingehende Message
	 * @return die Antwortnachricht
	 */
	@Override
	public ConfigMsg.ConfigMessage handleMessage(ConfigMsg.ConfigMessage request)
	{
		// Each request type reads its matching sub-message and wraps the result in a reply type:
		// read requests return lists, while every write or reload request returns an Ack.
		switch(request.getMessageType())
		{
			case MT_REQ_GET_COMPONENTS: //liest die Liste der Komponenten aus
				return ConfigMsg.ConfigMessage.newBuilder()
						.setMessageType(ConfigMsg.MessageType.MT_RES_COMPONENT_LIST)
						.setComponentList(getComponents(request.getGetComponents()))
						.build();
			case MT_REQ_GET_CONFIGURATION: //liest die Liste der Configurationsparameter einer Komponente aus
				return ConfigMsg.ConfigMessage.newBuilder()
						.setMessageType(ConfigMsg.MessageType.MT_RES_CONFIGURATION)
						.setConfiguration(getConfiguration(request.getGetConfiguration()))
						.build();
			case MT_REQ_SET_CONFIGURATION: //schreibt die Liste der Configurationsparameter einer Komponente in die Datenbank
				return ConfigMsg.ConfigMessage.newBuilder()
						.setMessageType(ConfigMsg.MessageType.MT_RES_ACK)
						.setAck(setConfiguration(request.getSetConfiguration()))
						.build();
			case MT_REQ_ADD_COMPONENT:
				return ConfigMsg.ConfigMessage.newBuilder()
						.setMessageType(ConfigMsg.MessageType.MT_RES_ACK)
						.setAck(addComponent(request.getAddComponent()))
						.build();
			case MT_REQ_DELETE_COMPONENT:
				return ConfigMsg.ConfigMessage.newBuilder()
						.setMessageType(ConfigMsg.MessageType.MT_RES_ACK)
						.setAck(deleteComponent(request.getDeleteComponent()))
						.build();
			case MT_REQ_GET_LANGUAGE_TEXT:
				return ConfigMsg.ConfigMessage.newBuilder()
						.setMessageType(ConfigMsg.MessageType.MT_RES_LANGUAGE_TEXT_LIST)
						.setLanguagetextList(getLanguageText(request.getGetLanguagetext()))
						.build();
			case MT_REQ_SET_LANGUAGE_TEXT:
				return ConfigMsg.ConfigMessage.newBuilder()
						.setMessageType(ConfigMsg.MessageType.MT_RES_ACK)
						.setAck(setLanguageText(request.getSetLanguagetext()))
						.build();
			case MT_REQ_GET_COMPONENT_TYPES:
				return ConfigMsg.ConfigMessage.newBuilder()
						.setMessageType(ConfigMsg.MessageType.MT_RES_COMPONENT_TYPE_LIST)
						.setComponentTypeList(getComponentTypes(request.getGetComponentTypes()))
						.build();
			case MT_REQ_RELOAD_COMPONENT:
				return ConfigMsg.ConfigMessage.newBuilder()
						.setMessageType(ConfigMsg.MessageType.MT_RES_ACK)
						.setAck(reloadComponent(request.getReloadComponent()))
						.build();
			// Message types not listed here get no reply object; the method returns null.
			default:
				return null;
		}
	}

	/**
	 * Bearbeitet die GetComponents Nachricht.
	 * Liest die Liste der Komponenten aus der Datenbank.
	 * @param getComponents die Nachricht
	 * @return die Antwort mit der Liste der Komponenten
	 */
	private ConfigMsg.ComponentList getComponents(ConfigMsg.GetComponents getComponents)
	{
		logger.debug("Handle GetComponents message");
		EntityManager em = emf.createEntityManager();
		List<ConfigMsg.ComponentEntry> componentEntrys = new ArrayList<ConfigMsg.ComponentEntry>();
		// With a component type id only that type's components are listed, and an unknown id
		// yields an empty list; without it every component is read by JPQL.
		if(getComponents.hasIdComponentType())
		{
			ComponentType componentType = em.find(ComponentType.class, getComponents.getIdComponentType());
			for(Component component: componentType != null ? componentType.getComponents() : new ArrayList<Component>())
			{
				componentEntrys.add(ConfigMsg.ComponentEntry.newBuilder()
						.clear()
						.setName(component.getName())
						.setIdComponent(component.getId())
						.setIdComponentType(component.getComponentType().getId())
						.build());
			}
		}
		else
		{
			Query query = em.createQuery("SELECT C FROM Component C");
			List<Component> components = query.getResultList();
			for(Component component: components)
			{
				componentEntrys.add(ConfigMsg.ComponentEntry.newBuilder()
						.clear()
						.setName(component.getName())
						.setIdComponent(component.getId())
						.setIdComponentType(component.getComponentType().getId())
						.build());
			}
		}
		// The entity manager is closed only after all entries are built, so the component and type
		// associations are read while the entities are still managed.
		em.close();
		return ConfigMsg.ComponentList.newBuilder().clear().addAllComponentList(componentEntrys).build();
	}

	/**
	 * Bearbeitet die GetConfiguration Nachricht.
	 * Liest die Liste der Konfigurationsparameter aus der Datenbank.
	 * @param getConfiguration die Nachricht
	 * @return die Antwort mit der Liste der Parameter
	 */
	private ConfigMsg.Configuration getConfiguration(ConfigMsg.GetConfiguration getConfiguration)
	{
		logger.debug("Handle GetConfiguration message");
		EntityManager em = emf.createEntityManager();
		List<ConfigMsg.ConfigurationEntry> configurationEntrys = new ArrayList<ConfigMsg.ConfigurationEntry>();
		List<Configuration> configurations;
		// The filter is chosen in order: a component id wins over a component type id, and with
		// neither every configuration entry is returned. An unknown component id yields an empty
		// list.
		if(getConfiguration.hasIdComponent())
		{
			Component component = em.find(Component.class, getConfiguration.getIdComponent());
			configurations = component != null ? component.getConfigurations() : new ArrayList<Configuration>();
		}
		else if(getConfiguration.hasIdComponentType())
		{
			ComponentType componentType = em.find(ComponentType.class, getConfiguration.getIdComponentType());
			// The path c.component.componentType filters entries by their component's type, so one
			// request can collect the entries of several components.
			Query q = em.createQuery("select c from Configuration c where c.component.componentType=:componentType");
			q.setParameter("componentType", componentType);
			configurations = q.getResultList();
		}
		else	
		{
			Query q = em.createQuery("select c from Configuration c");
			configurations = q.getResultList();
		}
		for(Configuration configuration: configurations)
		{
			// Flags travel as the enum ordinal, which setConfiguration maps back with
			// ConfigFlags.values(); for example PASSWORD is sent as 1.
			configurationEntrys.add(ConfigMsg.ConfigurationEntry.newBuilder()
					.setName(configuration.getName())
					.setValue(configuration.getValue())
					.setIdConfigEntry(configuration.getId())
					.setFlags(configuration.getFlag().ordinal())
					.setDescription(configuration.getDescription())
					.setIdComponent(configuration.getComponent().getId())
					.build());
		}
		em.close();
		// The reply echoes the request's component id getter even when the request filtered by
		// type or set no id.
		return ConfigMsg.Configuration.newBuilder()
				.addAllConfigurationEntry(configurationEntrys)
				.setIdComponent(getConfiguration.getIdComponent())
				.build();
	}

	/**
	 * Bearbeitet die SetConfiguration Nachricht.
	 * Liest die Liste der Parameter aus der Nachricht ein und schreibt diese
	 * in die Datenbank.
	 * @param setConfiguration die Nachricht
	 * @return eine Bestaetigungsnachricht
	 */
	private ConfigMsg.Ack setConfiguration(ConfigMsg.SetConfiguration setConfiguration)
	{
		logger.debug("Handle SetConfiguration message");
		EntityManager em = emf.createEntityManager();
		// An unknown id gives null here; the first dereference inside the try then throws, so the
		// request ends in the rollback branch with ACK_NOK.
		Component component = em.find(Component.class, setConfiguration.getIdComponent());
		try
		{
			em.getTransaction().begin();
			// All current entries are taken out of the component's collection first and kept in
			// oldConfigurations; each incoming entry then claims at most one of them, and whatever
			// stays unclaimed is either deleted or put back below.
			List<Configuration> oldConfigurations = new ArrayList<>(component.getConfigurations());
			component.getConfigurations().removeAll(oldConfigurations);
			for(ConfigMsg.ConfigurationEntry configurationEntry: setConfiguration.getConfiguration().getConfigurationEntryList())
			{
				Configuration configuration = null;
				for(Configuration c: oldConfigurations)
				{
					// An incoming entry with an id is matched only by id; one without an id is
					// matched by name within the same component.
					if(configurationEntry.hasIdConfigEntry())
					{
						if(c.getId() == configurationEntry.getIdConfigEntry())
						{
							configuration = c;
							// The break right after remove ends the for-each before it would
							// continue over the changed list.
							oldConfigurations.remove(c);
							break;
						}
					}
					else
					{
						if(c.getName().equals(configurationEntry.getName()))
						{
							configuration = c;
							oldConfigurations.remove(c);
							break;
						}
					}
				}
				// No match means a new entry: its flag comes from ConfigFlags.values() by ordinal,
				// and the last argument joins component id and name, so component 7 with name port
				// gives 7_port. An ordinal outside 0 to 2 throws and leads to ACK_NOK.
				if(configuration == null)
				{
					configuration = new Configuration(component, configurationEntry.getName(), 
							configurationEntry.getValue(), ConfigFlags.values()[configurationEntry.getFlags()],
							component.getId() + "_" + configurationEntry.getName());
				}
				else
				{
					// A matched entry always takes the new value but keeps its flag unless the
					// request carries one.
					configuration.setValue(configurationEntry.getValue());
					if(configurationEntry.hasFlags())
					{
						configuration.setFlag(ConfigFlags.values()[configurationEntry.getFlags()]);
					}
				}
				// merge returns the managed instance, and that instance, not the argument, is what
				// goes back into the component's collection.
				configuration = em.merge(configuration);
				component.getConfigurations().add(configuration);
			}
			
			// In delete mode the entries the request did not mention are removed from the
			// database; in any other mode they are put back unchanged, so the request only adds or
			// updates.
			if(setConfiguration.getMode().equals(ConfigMsg.SetMode.SET_MODE_DELETE))
			{
				for (Configuration c : oldConfigurations)
				{
					em.remove(c);
				}
			}
			else
			{
				for (Configuration c : oldConfigurations)
				{
					component.getConfigurations().add(c);
				}
			}
			em.getTransaction().commit();
			// This runs only after the commit succeeded, so a write that fails before or during
			// commit is not handed to ReloadMessageSender.
			ReloadMessageSender.getInstance().addComponent(component);
		}
		catch(RuntimeException exception)
		{
			// Any RuntimeException from the transaction work or the commit lands here; a failing
			// rollback is logged as well, and the entity manager is closed before answering
			// ACK_NOK.
			logger.error("SetConfiguration Commit failed", exception);
			try
			{
				em.getTransaction().rollback();
			}
			catch(RuntimeException ex)
			{
				logger.error("SetConfiguration Roilback failed", ex);
			}
			em.close();
			return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_NOK).build();
		}
		em.close();
		return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_OK).build();
	}

	/**
	 * Bearbeitet die AddComponent Nachricht.
	 * @param addComponent die Nachricht
	 * @return eine Bestaetigungsnachricht
	 */
	private ConfigMsg.Ack addComponent(ConfigMsg.AddComponent addComponent)
	{
		logger.debug("Handle AddComponent message");
		EntityManager em = emf.createEntityManager();
		ComponentType componentType = em.find(ComponentType.class, addComponent.getIdComponentType());
		// Component names must be unique across all types: any existing component with the same
		// name fails the request with ACK_NOK and a message, before a transaction is opened.
		Query query = em.createQuery("SELECT C FROM Component C where C.name=:name");
		query.setParameter("name", addComponent.getComponentName());
		if(query.getResultList().size() > 0)
		{
			em.close();
			return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_NOK).setMessage("Component already exists.").build();
		}
		// The type found by id is passed on as is, and merge then persists the new component
		// inside its own transaction.
		Component component = new Component(componentType, addComponent.getComponentName());
		try
		{
			em.getTransaction().begin();
			em.merge(component);
			em.getTransaction().commit();
		}
		catch(RuntimeException exception)
		{
			logger.error("AddComponent Commit failed", exception);
			try
			{
				em.getTransaction().rollback();
			}
			catch(RuntimeException ex)
			{
				logger.error("AddComponent Roilback failed", ex);
			}
			em.close();
			return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_NOK).build();
		}
		em.close();
		return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_OK).build();
	}
	
	/**
	 * Bearbeitet die DeleteComponent Nachricht.
	 * @param deleteComponent die Nachricht
	 * @return eine Bestaetigungsnachricht
	 */
	private ConfigMsg.Ack deleteComponent(ConfigMsg.DeleteComponent deleteComponent)
	{
		logger.debug("Handle DeleteComponent message");
		EntityManager em = emf.createEntityManager();
		Component component = em.find(Component.class, deleteComponent.getIdComponent());
		try
		{
			em.getTransaction().begin();
			// Configuration entries are removed one by one before the component itself, all within
			// one transaction, so a failure rolls all of these removals back.
			for(Configuration configuration: component.getConfigurations())
			{
				em.remove(configuration);
			}
			em.remove(component);
			em.getTransaction().commit();
		}
		catch(RuntimeException exception)
		{
			logger.error("DeleteComponent Commit failed", exception);
			try
			{
				em.getTransaction().rollback();
			}
			catch(RuntimeException ex)
			{
				logger.error("DeleteComponent Roilback failed", ex);
			}
			em.close();
			return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_NOK).build();
		}
		em.close();
		return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_OK).build();
	}

	/**
	 * Bearbeitet die GetLanguageText Nachricht.
	 * Liest die Liste der Uebersetzungen aus der Datenbank fuer die angegebenen Schluessel.
	 * @param languageText die Nachricht
	 * @return die Antwort mit der Liste der Uebersetzungen
	 */
	private ConfigMsg.LanguageTextList getLanguageText(ConfigMsg.GetLanguageText languageText)
	{
		logger.debug("Handle GetLanguageText message");
		EntityManager em = emf.createEntityManager();
		// The list holds the requested locale followed by Locale.ROOT, so each key is looked up
		// first in the request's locale and then in the root fallback.
		List<Locale> localeList = getLocalesFromString(languageText.getLocale());
		List<ConfigMsg.LanguageTextEntry> languageTextEntrys = new ArrayList<ConfigMsg.LanguageTextEntry>();
		for(String key: languageText.getKeyList())
		{
			LanguageResource languageResource = null;
			// The first locale with a stored resource wins; for de_DE, a key stored only under the
			// root locale returns the root text.
			for(Locale locale: localeList)
			{
				LanguageResourceId languageResourceId = new LanguageResourceId(locale, key);
				languageResource = em.find(LanguageResource.class, languageResourceId);
				if(languageResource != null)
				{
					break;
				}
			}
			if(languageResource != null)
			{
				languageTextEntrys.add(ConfigMsg.LanguageTextEntry.newBuilder()
						.setKey(key)
						.setValue(languageResource.getValue())
						.build());
			}
			else
			{
				// A key with no translation in any tried locale still appears in the reply with an
				// empty value, so the reply lists every requested key in request order.
				languageTextEntrys.add(ConfigMsg.LanguageTextEntry.newBuilder()
						.setKey(key)
						.setValue("")
						.build());
			}
		}
		em.close();
		// localeList always has at least one element because Locale.ROOT is appended last; get(0)
		// reports the most specific locale that was tried.
		return ConfigMsg.LanguageTextList.newBuilder()
				.addAllLanguageTextList(languageTextEntrys)
				.setLocale(localeList.get(0).toString())
				.build();
	}

	/**
	 * Bearbeitet die SetLanguageText Nachricht.
	 * @param setLanguageText die Nachricht
	 * @return eine Bestaetigungsnachricht
	 */
	private ConfigMsg.Ack setLanguageText(ConfigMsg.SetLanguageText setLanguageText)
	{
		logger.debug("Handle SetLanguageText message");
		EntityManager em = emf.createEntityManager();
		// Unlike the lookup, writing uses a single locale with no fallback list.
		Locale locale = getLocaleFromString(setLanguageText.getLocale());
		try
		{
			em.getTransaction().begin();
			for(ConfigMsg.LanguageTextEntry entry: setLanguageText.getLanguageTextListList())
			{
				// The entity is built fresh from locale and key; merge matches it by that
				// composite id, updating an existing translation or inserting a new one.
				LanguageResource languageResource = new LanguageResource(locale, entry.getKey(), entry.getValue());
				em.merge(languageResource);
			}
			em.getTransaction().commit();
		}
		catch(RuntimeException exception)
		{
			logger.error("SetLanguageText Commit failed", exception);
			try
			{
				em.getTransaction().rollback();
			}
			catch(RuntimeException ex)
			{
				logger.error("SetLanguageText Roilback failed", ex);
			}
			em.close();
			return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_NOK).build();
		}
		em.close();
		return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_OK).build();
	}
	
	/**
	 * Wandelt einen String in eine Liste von Locale Objekten um.
	 * @param localeString der String
	 * @return eine Liste mit dem angegebenen Locale und Locale.ROOT als Rueckfall.
	 */
	private static List<Locale> getLocalesFromString(String localeString)
	{
		List<Locale> result = new ArrayList<Locale>();
		// The string is split on underscores into language, country and variant: de gives one
		// part, de_DE two, and a third part adds a variant.
		String[] locales = localeString.split("_");
		if(locales.length == 3)
		{
			result.add(new Locale(locales[0], locales[1], locales[2]));
		}
		if(locales.length == 2)
		{
			result.add(new Locale(locales[0], locales[1]));
		}		
		if(locales.length == 1)
		{
			result.add(new Locale(locales[0]));
		}
		// Locale.ROOT is appended in every case; an input with four or more parts adds only this
		// fallback.
		result.add(Locale.ROOT);
		return result;
	}

	/**
	 * Wandelt einen String in ein Locale Objekt um.
	 * @param localeString String
	 * @return Locale Objekt
	 */
	private static Locale getLocaleFromString(String localeString)
	{
		// Same splitting as getLocalesFromString, but returns one locale and falls back to
		// Locale.ROOT when the split has no parts or more than three.
		String[] locales = localeString.split("_");
		if(locales.length == 3)
		{
			return new Locale(locales[0], locales[1], locales[2]);
		}
		if(locales.length == 2)
		{
			return new Locale(locales[0], locales[1]);
		}		
		if(locales.length == 1)
		{
			return new Locale(locales[0]);
		}
		return Locale.ROOT;
	}

	/**
	 * Reads all component types by JPQL and returns each with its id and name; the reply does not
	 * depend on the request's fields.
	 */
	private ConfigMsg.ComponentTypeList getComponentTypes(ConfigMsg.GetComponentTypes getComponentTypes)
	{
		logger.debug("Handle GetComponentTypes message");
		EntityManager em = emf.createEntityManager();
		Query query = em.createQuery("SELECT ct FROM ComponentType ct");
		List<ComponentType> componentTypes = query.getResultList();
		List<ConfigMsg.ComponentTypeEntry> resultList = new ArrayList<ConfigMsg.ComponentTypeEntry>();
		for(ComponentType componentType : componentTypes)
		{
			resultList.add(ConfigMsg.ComponentTypeEntry.newBuilder()
					.setIdComponentType(componentType.getId())
					.setName(componentType.getName())
					.build());
		}
		em.close();
		return ConfigMsg.ComponentTypeList.newBuilder()
				.addAllComponentList(resultList)
				.build();
	}

	/**
	 * Returns true only when the marker file V6marker.conf exists under /etc, with the path built
	 * from the platform separator.
	 */
	private boolean isV6()
	{
		File file = new File(File.separator + "etc" + File.separator
				+ "V6marker.conf");
		if (file.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Bearbeitet die ReloadComponent Nachricht.
	 * @param reloadComponent die Nachricht
	 * @return eine Bestaetigungsnachricht
	 */
	private ConfigMsg.Ack reloadComponent(ConfigMsg.ReloadComponent reloadComponent)
	{
		logger.debug("Handle ReloadComponent message");
		EntityManager em = emf.createEntityManager();
		// An unknown component id answers ACK_NOK before any reload work.
		Component component = em.find(Component.class, reloadComponent.getIdComponent());
		if(component == null)
		{
			em.close();
			return ConfigMsg.Ack.newBuilder().setAckCode(ConfigMsg.AckCode.ACK_NOK).build();
		}
		// The action is chosen by the component type's name: quartz and log4j.properties
		// components are passed to the matching UpdateProperties method, and any other type is
		// acknowledged with ACK_OK without further work.
		if(component.getComponentType().getName().equals("quartz"))
		{
			UpdateProperties.updateQuartzProperties(component);
		}
		else if(component.getComponentType().getName().equals("log4j.properties"))
		{
			UpdateProperties.updateLog4jProperties(component);
		}
		em.close();
		return ConfigMsg.Ack.newBuilder()
				.setAckCode(ConfigMsg.AckCode.ACK_OK)
				.build();
	}
}
