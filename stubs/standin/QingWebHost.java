// Stand-in for the web platform that hosts the action: an embedded Jetty on localhost at the port
// of the setting qing.port (default 8080) that routes /qing/<method> to that public method of
// QingModelerAction taking (HttpServletRequest, HttpServletResponse), and writes what it returns.
package standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.web.qing.modeler.QingModelerAction;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class QingWebHost extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private final QingModelerAction action = new QingModelerAction();

  public static void main(String[] args) throws Exception {
    start(Integer.getInteger("qing.port", 8080)).join();
  }

  public static Server start(int port) throws Exception {
    Server server = new Server(new InetSocketAddress("localhost", port));
    ServletContextHandler context = new ServletContextHandler(server, "/qing");
    context.addServlet(new ServletHolder(new QingWebHost()), "/*");
    server.start();
    return server;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    Method method;
    try {
      method = QingModelerAction.class.getMethod(request.getPathInfo().substring(1),
          HttpServletRequest.class, HttpServletResponse.class);
    } catch (NoSuchMethodException e) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try {
      Object result = method.invoke(action, request, response);
      if (result != null) {
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(result.toString());
      }
    } catch (InvocationTargetException e) {
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getCause().getMessage());
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
