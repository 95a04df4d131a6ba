/*
 * Sends reload requests to other local components. Callers queue Component entities with
 * addComponent, and run, on its own thread, takes them one at a time. For each component flagged
 * for reload, it builds a reload request carrying the component id and looks up the component's
 * port by name. It then connects to localhost, sends the request, reads one reply and logs any
 * reply that is not an ack, or is a negative ack. The name-to-port map is fetched lazily from
 * PCMessageClient and fetched again while any port in it is 0.
 */
package cgn.csta.configdb.main;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdb.entity.Component;
import cgn.csta.proto.client.ProtoClient;
import cgn.csta.proto.exception.CommunicationException;
import cgn.csta.proto.jss.PCMessageClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ReloadMessageSender implements Runnable {

	private final static Logger logger = Logger.getLogger(ReloadMessageSender.class);
	private BlockingQueue<Component> reloadMessages;
	private volatile boolean run = true;
	private Map<String, Integer> componentPorts;

	private static ReloadMessageSender instance;

	/**
	 * Main starts the sender thread and stops it through this accessor, so both calls act on the
	 * same instance.
	 */
	public static ReloadMessageSender getInstance() {
		if (instance == null) {
			instance = new ReloadMessageSender();
		}
		return instance;
	}

	private ReloadMessageSender() {
		this.reloadMessages = new LinkedBlockingQueue<Component>();
	}

	public void addComponent(Component component) {
		reloadMessages.add(component);
	}

	public void stop() {
		// run checks the flag only between takes, so a thread blocked in take stays blocked until
		// another component is queued.
		run = false;
	}

	@Override
	public void run() {
		while (run) {
			Component component;
			try {
				// take blocks until a component is queued; components whose isReload is false are
				// taken and dropped without a message.
				component = reloadMessages.take();
				if (component != null && component.isReload()) {
					ConfigMsg.ReloadComponent reloadComponent = ConfigMsg.ReloadComponent.newBuilder()
							.setIdComponent(component.getId()).build();
					ConfigMsg.ConfigMessage configMessage = ConfigMsg.ConfigMessage.newBuilder()
							.setMessageType(ConfigMsg.MessageType.MT_REQ_RELOAD_COMPONENT)
							.setReloadComponent(reloadComponent).build();

					// The lookup is by component name; names served by tomcat resolve to tomcat's
					// port through the aliases added in getPorts.
					Integer port = getPorts().get(component.getName());
					if (port != null) {
						ProtoClient<ConfigMsg.ConfigMessage> protoClient = new ProtoClient<ConfigMsg.ConfigMessage>(
								port, "localhost", ConfigMsg.ConfigMessage.class);
						try {
							protoClient.initConnection();
							protoClient.writeToSocket(configMessage);
							ConfigMsg.ConfigMessage response = protoClient.readFromSocket();
							// A reply that is not MT_RES_ACK is logged and not inspected further;
							// only an ACK_NOK ack is logged as a failed reload, with its message.
							if (!response.getMessageType().equals(ConfigMsg.MessageType.MT_RES_ACK)) {
								logger.error("Client response type not properly, component name: " + component.getName()
										+ " component type: " + component.getComponentType().getName());
							} else if (response.getAck().getAckCode().equals(ConfigMsg.AckCode.ACK_NOK)) {
								logger.error("Reload isn't success, component name: " + component.getName()
										+ " component type: " + component.getComponentType().getName() + "\nCause: "
										+ response.getAck().getMessage());
							}
							protoClient.closeConnection();
						} catch (IOException ex) {
							logger.error("Reload message send failed", ex);
						}
					} else {
						logger.error("Port for " + component.getName() + " isn't definded.");
					}
				}
			} catch (InterruptedException ex) {
				logger.error("", ex);
			}
		}
	}

	private Map<String, Integer> getPorts() {
		// The map is fetched again when it has never been loaded or when any registered port is
		// still 0, so a port that was 0 is picked up on a later message.
		if (componentPorts == null || componentPorts.values().contains(0)) {
			try {
				componentPorts = new PCMessageClient().getRegisteredPorts();
			} catch (CommunicationException ex) {
				logger.error("", ex);
				// Nothing fetched yet: no port is known, the next component fetches again.
				if (componentPorts == null) {
					return new HashMap<String, Integer>();
				}
			}

			// Four names share tomcat's port. If tomcat is not registered they map to null, and
			// messages for them log the undefined-port error. The aliases are applied again after
			// a failed refetch that keeps the old map.
			componentPorts.put("oami", componentPorts.get("tomcat"));
			componentPorts.put("xci_gui", componentPorts.get("tomcat"));
			componentPorts.put("ccs", componentPorts.get("tomcat"));
			componentPorts.put("cbadmin", componentPorts.get("tomcat"));
		}
		return componentPorts;
	}
}
