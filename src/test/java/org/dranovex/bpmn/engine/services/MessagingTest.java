/*
 * Runs the engine's SOAP messaging against real HTTP end points. Setup initialises the database,
 * finds a free localhost port and publishes OrderService there. OrderService records each request
 * body in the shared requests list and answers with a result, a fault or nothing. Deployed
 * definitions get that port in place of "@PORT@", so their service and send tasks call it. The
 * waiting tests instead deliver to end points the engine publishes, through NoteEndPoint over SOAP
 * or directly through EndPointService.invokeEndPoint. They then read states and data back through
 * the ProcessService helpers at the bottom.
 */
package org.dranovex.bpmn.engine.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.script.ScriptException;
import javax.xml.namespace.QName;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.Provider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.ServiceMode;
import jakarta.xml.ws.WebServiceProvider;

import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.EngineTestSupport;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.services.ws.EndPointService;
import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.ws.WSEndPoint;
import org.dranovex.ws.WSUtils;
import org.dranovex.ws.YaoWebService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Service and send tasks call the SOAP service this test publishes on localhost;
 * receive tasks and message catch and start events wait on end points the engine publishes.
 */
class MessagingTest {

    private static final String ORDERS = "urn:test:orders";
    /**
     * A canned orderResult. NoteEndPoint swaps its "ok" for the delivered status, so delivering
     * "received" stores the same XML with status "received"; the catch and start tests send it
     * unchanged.
     */
    private static final String RESULT = "<o:orderResult xmlns:o=\"" + ORDERS + "\"><o:status>ok</o:status></o:orderResult>";
    /**
     * The receive task's end point path. NoteEndPoint is also published under this path, and
     * wsdlStatus probes it.
     */
    private static final String RECV = "/dranovex/ws/waitProc/recv";
    private static final String CATCH = "/dranovex/ws/waitProc/catch";
    private static final String START = "/dranovex/ws/startProc/ms";

    /**
     * Written by OrderService.invoke while SOAP calls are being served and read by the test
     * methods; the copy-on-write list lets both happen without locking. It lives for the whole
     * class, so a test asserting its exact contents must clear it first.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Kept as text because it is only ever concatenated into URLs, substituted into definitions
     * and passed to setPort.
     */
    private static String port;
    private static Endpoint orders;

    /**
     * The outside service: order gets a result, cancel a fault with detail, ping a fault with a
     * faultstring only, orderResult (one-way notify) nothing.
     */
    @WebServiceProvider
    @ServiceMode(Service.Mode.MESSAGE)
    public static class OrderService implements Provider<SOAPMessage> {
        public SOAPMessage invoke(SOAPMessage request) {
            try {
                // Takes the body's first child as the operation element. The operation is chosen
                // by that element's local name alone, whatever its namespace.
                Element body = (Element) request.getSOAPBody().getFirstChild();
                // Recorded before any branching, so faulted and one-way calls appear in requests
                // as well as ordinary ones.
                requests.add(XMLModelUtils.getXml(body));
                // The one-way notify gets no reply message: returning null from a message-mode
                // provider sends back no SOAP envelope.
                if (body.getLocalName().equals("orderResult")) {
                    return null;
                }
                SOAPMessage reply = MessageFactory.newInstance().createMessage();
                // The reply uses prefix "r", which is the exact serialisation the first test
                // expects the shop process to store as "result".
                if (body.getLocalName().equals("order")) {
                    reply.getSOAPBody().addChildElement("orderResult", "r", ORDERS).addChildElement("status", "r")
                            .addTextNode("accepted");
                } else {
                    // Every operation other than order and orderResult is answered with a fault
                    // whose faultstring is "busy".
                    SOAPFault fault = reply.getSOAPBody().addFault();
                    fault.setFaultString("busy");
                    // Only cancel also gets a detail entry, f:orderFault with reason "shipped";
                    // the ping operations fault without detail. This is what lets the faults test
                    // tell the two boundary event kinds apart.
                    if (body.getLocalName().equals("cancel")) {
                        fault.addDetail().addDetailEntry(new QName(ORDERS, "orderFault", "f"))
                                .addChildElement("reason", "f").addTextNode("shipped");
                    }
                }
                return reply;
            } catch (SOAPException e) {
                // SOAPException is checked and Provider.invoke cannot declare it, so it is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /** A user's end point for the receive task, which the engine publishes while the task waits. */
    @WebService(targetNamespace = "urn:test:note")
    public static class NoteEndPoint extends YaoWebService implements WSEndPoint {
        /**
         * Called by the engine's SOAP stack when a client posts to RECV. It hands the built
         * orderResult bytes to invokeEndPoint, and returns that call's answer (e.g. "success") as
         * the SOAP return value. A null instanceId is passed through unchanged.
         */
        public String deliver(@WebParam(name = "status") String status, @WebParam(name = "instance_id") Long instanceId)
                throws ScriptException, ParseException {
            return BPMEngine.getEngine().getEndPointService().invokeEndPoint(RECV, instanceId,
                    RESULT.replace("ok", status).getBytes(UTF_8));
        }
    }

    @BeforeAll
    static void publish() throws Exception {
        EngineTestSupport.initDatabase();
        // Binding port 0 makes the OS pick a free port. The socket is closed at once so that
        // Endpoint.publish can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        orders = Endpoint.publish("http://localhost:" + port + "/orders", new OrderService());
    }

    @AfterAll
    static void unpublish() {
        // Stops the engine-published end points first, then the order service.
        BPMEngine.getEngine().getEndPointService().shutdownAllEndpoints();
        orders.stop();
    }

    @Test
    void serviceAndSendTasksCallTheOperationAndSendAlongMessageFlows() throws Exception {
        requests.clear();
        // deployReplacing rewrites "@PORT@" in the listed resources to this run's port before
        // deploying, so the definitions address the OrderService published above.
        Long customer = EngineTestSupport.start(EngineTestSupport.deployReplacing("@PORT@", port,
                "messaging/orders.bpmn", "messaging/orders.xsd", "messaging/orders.wsdl"));
        // The shop process is not started directly. It is found as the orderProc instance that
        // shares the customer's global key.
        Long shop = instanceOf("orderProc", "urn:test:orders-bpmn", customer);

        // The skeleton of the order, then the result the send task passes to the one-way notify.
        String result = "<r:orderResult xmlns:r=\"" + ORDERS + "\"><r:status>accepted</r:status></r:orderResult>";
        // Exactly two calls, in this order. The service task sends the order skeleton with empty
        // item and qty, and the send task forwards the service result to the one-way notify. A
        // fault or an extra call would change the list.
        assertEquals(List.of("<m:order xmlns:m=\"" + ORDERS + "\"><m:item/><m:qty/></m:order>", result), requests);
        assertEquals(result, xml(shop, "result"));
        assertEquals(result, xml(customer, "got1"));
        assertEquals(result, xml(customer, "got2"));
        assertEquals("closed.completed", EngineTestSupport.processState(shop));
        assertEquals("closed.completed", EngineTestSupport.processState(customer));
    }

    @Test
    void faultGoesToTheBoundaryEventWhoseErrorStructureMatchesTheDetail() throws Exception {
        Long instance = EngineTestSupport.start(EngineTestSupport.deployReplacing("@PORT@", port,
                "messaging/faults.bpmn", "messaging/orders.xsd", "messaging/orders.wsdl"));

        // TreeMap sorts by activity id, so toString gives a stable string for the comparison
        // below.
        Map<String, Object> states = new TreeMap<String, Object>();
        for (Map<String, Object> activity : JdbcDao.getDao().getActivityInstances(instance, null)) {
            states.put((String) activity.get("activity_id"), activity.get("state"));
        }
        // The four faulting tasks end aborted. The boundary paths they trigger, plus s and e,
        // complete.
        assertEquals("{cancel=closed.aborted, cancel2=closed.aborted, cancelBare=closed.completed, cancelFault=closed.completed,"
                + " e=closed.completed, ping=closed.aborted, ping2=closed.aborted, pingBare=closed.completed,"
                + " pingText=closed.completed, s=closed.completed}", states.toString());
        // The detail entry of the cancel fault is stored whole as "fault". The faultstring "busy"
        // lands in the plain data item "text".
        assertEquals("<f:orderFault xmlns:f=\"" + ORDERS + "\"><f:reason>shipped</f:reason></f:orderFault>",
                xml(instance, "fault"));
        assertEquals("busy", processes().getProcessInstanceData(instance, "text", false));
        assertEquals("closed.completed", EngineTestSupport.processState(instance));
    }

    @Test
    void receiveTaskAndMessageEventsWaitOnEndPoints() throws Exception {
        NoteEndPoint endPoint = new NoteEndPoint();
        endPoint.setURI(RECV);
        endPoint.setPort(port);
        // The user's end point is registered with the end point manager before the definition is
        // deployed and started.
        YaoWebService.getEndPointManager().addWSEndPoint(endPoint);
        EndPointService endPointService = BPMEngine.getEngine().getEndPointService();
        Long waiting = EngineTestSupport.start(EngineTestSupport.deploy("messaging/waits.bpmn", "messaging/orders.xsd"));
        Long starting = instanceOf("startProc", "urn:test:waits", waiting);

        // The engine records which activity waits on each published path; here the row for RECV
        // belongs to activity "recv".
        assertEquals("recv", JdbcDao.getDao().getEndPointByURI(waiting, RECV).get("activity_id"));
        // The WSDL status shows whether the end point is published. It is 200 while published, and
        // anything else, including -1 from wsdlStatus, after shutdownAllEndpoints.
        // startAllEndpoints republishes it.
        assertEquals(200, wsdlStatus());
        endPointService.shutdownAllEndpoints();
        assertNotEquals(200, wsdlStatus());
        endPointService.startAllEndpoints();
        assertEquals(200, wsdlStatus());

        // Goes over HTTP through NoteEndPoint, unlike the next two deliveries, which call
        // invokeEndPoint directly.
        assertEquals("success", deliver("received", waiting));
        assertEquals(RESULT.replace("ok", "received"), xml(waiting, "note1"));
        assertEquals("success", endPointService.invokeEndPoint(CATCH, waiting, RESULT.getBytes(UTF_8)));
        assertEquals("success", endPointService.invokeEndPoint(START, starting, "Ann".getBytes(UTF_8)));
        assertEquals(RESULT, xml(waiting, "note2"));
        assertEquals("Ann", processes().getProcessInstanceData(starting, "text", false));
        assertEquals("closed.completed", EngineTestSupport.processState(waiting));
        assertEquals("closed.completed", EngineTestSupport.processState(starting));
        // Once the instance has completed, no end point rows remain for it.
        assertTrue(JdbcDao.getDao().getEndPointsByInstance(waiting).isEmpty());
    }

    @Test
    void nullInstanceIdDeliversToTheFirstWaitingInstance() throws Exception {
        EndPointService endPointService = BPMEngine.getEngine().getEndPointService();
        Long definitionId = EngineTestSupport.deploy("messaging/waits.bpmn", "messaging/orders.xsd");
        Long first = EngineTestSupport.start(definitionId);
        Long second = EngineTestSupport.start(definitionId);

        // With a null instance id the delivery goes to the first waiting instance. Only the first
        // start process completes; the second is still open.
        assertEquals("success", endPointService.invokeEndPoint(START, null, "Ann".getBytes(UTF_8)));
        assertEquals("closed.completed", EngineTestSupport.processState(instanceOf("startProc", "urn:test:waits", first)));
        assertEquals("open.running", EngineTestSupport.processState(instanceOf("startProc", "urn:test:waits", second)));
        // The same holds for RECV. The first instance moves on to wait at its catch event, while
        // the second still waits at recv.
        assertEquals("success", endPointService.invokeEndPoint(RECV, null, RESULT.getBytes(UTF_8)));
        assertEquals("catch", JdbcDao.getDao().getEndPointByURI(first, CATCH).get("activity_id"));
        assertEquals("recv", JdbcDao.getDao().getEndPointByURI(second, RECV).get("activity_id"));
        // A path no instance waits on is answered with this text rather than an exception.
        assertEquals("no waiting instance", endPointService.invokeEndPoint("/dranovex/ws/waitProc/none", null, new byte[0]));
    }

    private static ProcessService processes() {
        return BPMEngine.getEngine().getProcessService();
    }

    private static Long instanceOf(String processId, String namespace, Long sibling) {
        // Finds another process of the same deployment by its id, its namespace and the global key
        // the sibling instance carries.
        return (Long) processes().getProcessInstance(processId, namespace, processes().getProcessGlobalKey(sibling)).get("id");
    }

    private static String xml(Long instance, String dataId) {
        // Reads the XML form (true) of the data item, which is a byte array, and decodes it as
        // UTF-8.
        return new String((byte[]) processes().getProcessInstanceData(instance, dataId, true), UTF_8);
    }

    private static int wsdlStatus() {
        try {
            // Opening the connection does no I/O; getResponseCode sends the request. A refused
            // connection becomes -1 below.
            return ((HttpURLConnection) new URL("http://localhost:" + port + RECV + "?wsdl").openConnection()).getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    /** Calls the receive task's end point over SOAP as an outside client does. */
    private static String deliver(String status, Long instanceId) throws Exception {
        // The children are unqualified and named like the @WebParam names of NoteEndPoint.deliver.
        // A null instanceId becomes the text "null".
        String request = "<n:deliver xmlns:n=\"urn:test:note\"><status>" + status + "</status><instance_id>"
                + instanceId + "</instance_id></n:deliver>";
        SOAPMessage reply = WSUtils.invokeWebService("http://localhost:" + port + RECV,
                WSUtils.createSOAPMessage(XMLModelUtils.parseXml(request)));
        // The document/literal response wraps the method result in a "return" element; its text is
        // the delivery result.
        return reply.getSOAPBody().getElementsByTagName("return").item(0).getTextContent();
    }
}
