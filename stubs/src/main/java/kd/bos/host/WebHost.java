// Stand-in host, web mode: serves http://127.0.0.1:PORT/NAME/METHOD.do[/more] with Jetty. NAME is looked up in the
// web.action.* settings and METHOD is a public (HttpServletRequest, HttpServletResponse) method of that class,
// static or not; anything else answers 404. An action that throws answers 500 with the exception as UTF-8 text.
// Stand-ins of outside servers are served under their own prefix (web.servlet.PREFIX=servlet class).
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WebHost {

    private final Server server;

    public WebHost(int port) {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        for (Map.Entry<String, String> e : HostSettings.withPrefix("web.servlet.").entrySet()) {
            try {
                Servlet servlet = (Servlet) Class.forName(e.getValue()).getDeclaredConstructor().newInstance();
                context.addServlet(new ServletHolder(servlet), "/" + e.getKey() + "/*");
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create " + e.getValue(), ex);
            }
        }
        ServletHolder actions = new ServletHolder(new ActionServlet());
        actions.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(actions, "/*");
        server.setHandler(context);
    }

    public WebHost start() throws Exception {
        server.start();
        return this;
    }

    /** The port it listens on (useful when started on port 0). */
    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    /** The action method for a request path, or null when there is none. */
    static Method findAction(String path) {
        String[] segments = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
        if (segments.length < 2 || !segments[1].endsWith(".do")) {
            return null;
        }
        String className = HostSettings.get("web.action." + segments[0]);
        if (className == null) {
            return null;
        }
        String methodName = segments[1].substring(0, segments[1].length() - 3);
        try {
            Method m = Class.forName(className).getMethod(methodName, HttpServletRequest.class, HttpServletResponse.class);
            return Modifier.isPublic(m.getModifiers()) ? m : null;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return null;
        }
    }

    private static class ActionServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private static final Log LOG = LogFactory.getLog(WebHost.class);

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            RequestContext.set(RequestContext.fromSettings());
            Method action = findAction(req.getRequestURI());
            if (action == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no action for " + req.getRequestURI());
                return;
            }
            try {
                Object target = Modifier.isStatic(action.getModifiers()) ? null
                        : action.getDeclaringClass().getDeclaredConstructor().newInstance();
                action.invoke(target, req, resp);
            } catch (InvocationTargetException e) {
                LOG.error("action failed: " + req.getRequestURI(), e.getCause());
                if (!resp.isCommitted()) {
                    resp.reset();
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    resp.setContentType("text/plain;charset=UTF-8");
                    resp.getWriter().write(String.valueOf(e.getCause()));
                }
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }
}
