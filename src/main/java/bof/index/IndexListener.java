/*
 * Servlet lifecycle hook: keeps the ServletContext in a static field at startup and, at shutdown,
 * calls closeAll on the IndexService singleton.
 */
package bof.index;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Application Lifecycle Listener implementation class IndexListener
 * 
 */
public class IndexListener implements ServletContextListener {
	/**
	 * Separate from the instance the container creates; since context is static, getContext works
	 * from either.
	 */
	private static IndexListener _instance = new IndexListener();

	private static ServletContext context;

	public static IndexListener getInstance() {
		return _instance;
	}

	/**
	 * Default constructor.
	 */
	public IndexListener() {
	}

	/**
	 * @see ServletContextListener#contextDestroyed(ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent event) {
		IndexService.getInstance().closeAll();
	}

	/**
	 * @see ServletContextListener#contextInitialized(ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent event) {
		context = event.getServletContext();
	}

	public ServletContext getContext() {
		return context;
	}

}
