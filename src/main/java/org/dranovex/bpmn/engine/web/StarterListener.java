/*
 * Starts and stops the engine with the web application. On start it applies optional init
 * parameters, opens the engine and repository JDBC connections (creating or updating the engine
 * schema), installs the WebSocket event service, registers the rule service provider, publishes
 * the configured web service endpoints plus the built-in EngineWS endpoint, and starts a Quartz
 * scheduler. Failures in the database, rule provider and scheduler steps are logged or printed
 * rather than thrown, so the later steps still run. On stop it shuts down the scheduler, then the
 * endpoints, then the DB connection, and the scheduler field carries state between the two phases.
 */
package org.dranovex.bpmn.engine.web;

import com.sun.xml.ws.transport.http.DeploymentDescriptorParser;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rules.ConfigurationException;
import javax.rules.RuleServiceProviderManager;
import javax.sql.DataSource;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.services.ws.EndPointService;
import org.dranovex.bpmn.engine.utils.Utils;
import org.dranovex.bpmn.engine.websocket.WSEventService;
import org.dranovex.bpmn.engine.ws.servlet.WSServlet;
import org.dranovex.bpmn.engine.ws.servlet.WSServletContainer;
import org.dranovex.bpmn.engine.ws.servlet.WSServletDelegate;
import org.dranovex.dmn.engine.RuleServiceProviderImpl;
import org.dranovex.ws.EndPointInfo;
import org.dranovex.ws.YaoWebService;

@WebListener
public class StarterListener implements ServletContextListener {

	private static final String DB_SCRIPTS_PATH = "/META-INF/db/";
	private ServletContext context;
	private Scheduler scheduler;

	public void contextInitialized(ServletContextEvent contextEvent) {

		context = contextEvent.getServletContext();
		// The system property is set only when the init parameter is present; otherwise it is left
		// as it was.
		String showDebugLog = context.getInitParameter("dranovex:show-debug-log");
		if (showDebugLog != null) {
			System.setProperty("asaf.debug.output", showDebugLog);
		}
		
		// May be null when the init parameter is absent; it is passed to the DAO unchanged.
		String sqlQuotes = context.getInitParameter("dranovex:sql-quotes");
		log("Dranovex BPMN Engine starting...", null);
		initDatabaseConnections(sqlQuotes);
		registerEventService();
		registerRuleServiceProvider();
		registerEndpoints();
		startAllEndpoints();
		startJobScheduler();
		log("Dranovex BPMN Engine started.", null);
	}

	private void initDatabaseConnections(String sqlQuotes) {

		try {
			// Quotes are set before any lookup, so they apply even when no data source is found.
			JdbcDao.getDao().setQuotes(sqlQuotes);
			Context envContext = (Context) new InitialContext()
					.lookup("java:comp/env");
			Object ds = envContext.lookup("jdbc/EngineDB");
			// A name bound to something other than a DataSource is skipped. A name that is not
			// bound makes lookup throw, which the outer catch logs, and this also skips the
			// repository lookup below.
			if (ds != null && ds instanceof DataSource) {
				Connection conn = ((DataSource) ds).getConnection();
				try {
					// On a schema failure the connection is closed before the exception is
					// rethrown, so it is not leaked and the DAO never receives it.
					initEngineDB(conn);
				} catch (SQLException e) {
					conn.close();
					throw e;
				}
				JdbcDao.getDao().setConnection(conn);
			}
			ds = envContext.lookup("jdbc/RepoistoryDB");
			if (ds != null && ds instanceof DataSource) {
				// The repository connection is handed over without any schema check.
				JdbcDao.getDao().setRepoConnection(
						((DataSource) ds).getConnection());
			}
		} catch (Exception e) {
			log("Failed to init DB connections", e);
		}
	}

	private void initEngineDB(Connection conn) throws SQLException {

		String dbType = conn.getMetaData().getURL().split(":")[1];
		try (Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery(
					"SELECT VALUE FROM YAO_ENGINE_PROPERTY"
							+ " WHERE NAME = 'schema.version'");
			while (rs.next()) {
				// Plain string comparison: a stored "5.2.0" sorts before "5.3.1", so update.sql
				// runs, while "5.3.1" itself runs nothing.
				if (rs.getString(1).compareTo("5.3.1") < 0) {
					String scriptFile = DB_SCRIPTS_PATH + dbType + "/update.sql";
					Utils.executeSQL(conn, context.getResourceAsStream(scriptFile));
				}
			}
		} catch (SQLException e) {
			// A missing-table state means an empty database, so the schema is created from
			// scratch. Any other error goes back to the caller, which closes the connection.
			if ("42S02".equals(e.getSQLState()) || // table not found (MySQL)
					"42P01".equals(e.getSQLState()) || // table not found
														// (PostgreSQL)
					"42Y07".equals(e.getSQLState()) || // object not found
														// (Derby)
					"42501".equals(e.getSQLState())) { // object not found (HSQL)

				String scriptFile = DB_SCRIPTS_PATH + dbType + "/init.sql";
				Utils.executeSQL(conn, context.getResourceAsStream(scriptFile));
				// The Quartz tables are created after the engine schema, in the same connection.
				scriptFile = DB_SCRIPTS_PATH + dbType + "/quartz-2.3.2.sql";
				Utils.executeSQL(conn, context.getResourceAsStream(scriptFile));
			} else {
				throw e;
			}
		}
	}

	private void registerEventService() {

		BPMEngine.getEngine().setEventService(new WSEventService());
	}

	private void registerRuleServiceProvider() {

		try {
			RuleServiceProviderManager.registerRuleServiceProvider(
					"org.dranovex.dmn.engine",
					RuleServiceProviderImpl.class,
					RuleServiceProviderImpl.class.getClassLoader());
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}
	private void registerEndpoints() {

		Map<String, EndPointInfo> infos = WSServlet.parseEndpoints(context);
		YaoWebService.getEndPointManager().addEndPointInfos(infos);
	}

	private void startAllEndpoints() {

		// Each value is read from a servlet context attribute; an unset attribute yields null,
		// which is passed on unchanged.
		WSServletContainer container = (WSServletContainer) context
				.getAttribute("com.sun.xml.ws.server.http.servletContainer");
		DeploymentDescriptorParser.AdapterFactory adapterFactory = (DeploymentDescriptorParser.AdapterFactory) context
				.getAttribute("com.sun.xml.ws.server.http.adapterFactory");
		WSServletDelegate delegate = (WSServletDelegate) context
				.getAttribute("com.sun.xml.ws.server.http.servletDelegate");
		EndPointService endPointService = BPMEngine.getEngine()
				.getEndPointService();
		endPointService.setServletContext(context);
		endPointService.setContainer(container);
		endPointService.setAdapterFactory(adapterFactory);
		endPointService.setServletDelegate(delegate);
		Set<EndPointInfo> infos = endPointService.getAllEndPoints();
		// The built-in EngineWS endpoint joins the set before registration, so it is published
		// along with the configured ones.
		infos.add(new EndPointInfo("EngineWS", "/ws/EngineWS",
				"org.dranovex.bpmn.engine.ws.EngineWS"));
		endPointService.addServletAdapters(WSServlet.registerEndpoints(infos,
				context, container, adapterFactory, delegate));
	}

	private void startJobScheduler() {
		try {
			// Kept in the field so contextDestroyed can stop it; if creation fails the field stays
			// null and shutdown skips it.
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
			BPMEngine
					.getEngine()
					.getSchedulerService()
					.getQuartzSchedulerService()
					.setScheduler(scheduler);
		} catch (SchedulerException e) {
			log("Failed to start JobScheduler", e);
		}

	}

	public void contextDestroyed(ServletContextEvent contextEvent) {
		log("Dranovex BPMN Engine stopping...", null);
		// The scheduler is stopped first and the database connection is closed last.
		shutdownJobScheduler();
		BPMEngine.getEngine().getEndPointService().shutdownAllEndpoints();
		JdbcDao.getDao().closeDBConnection();
		log("Dranovex BPMN Engine stopped.", null);
	}

	private void shutdownJobScheduler() {

		// the scheduler is missing if it could not be created at startup
		if (scheduler == null) {
			return;
		}
		try {
			scheduler.shutdown();
			// The engine's reference is cleared only after shutdown succeeds.
			BPMEngine
					.getEngine()
					.getSchedulerService()
					.getQuartzSchedulerService()
					.setScheduler(null);
		} catch (SchedulerException e) {
			log("Failed to shutdown JobScheduler", e);
		}

	}

	private void log(String msg, Throwable e) {

		// With no throwable the single-argument log is used.
		if (e == null) {
			context.log(msg);
		} else {
			context.log(msg, e);
		}
	}
}
