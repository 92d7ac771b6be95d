/*
 * Stand-in for the registration and support servlets that the Binder posts to (SetupHelper's
 * text/plain registration form, SupportFormHelper's multipart support report): a small HTTP
 * server on this machine that stores each POST as it was sent, in a folder of its own under the
 * folder given (post-1, post-2, ...): request.txt holds the request line and headers; a
 * multipart/form-data body is stored part by part (parsed by commons-fileupload's
 * MultipartStream), a field as <name>.txt and a file under its file name; any other body as
 * body.txt. It answers 200 to a post it stored, 500 to one it couldn't store, 405 to other
 * methods.
 */
package postbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;

/**
 * The handler, and a main that serves it:
 * <code>java postbox.PostReceiver &lt;port&gt; &lt;folder&gt;</code> takes posts to any path of
 * <code>http://localhost:&lt;port&gt;/</code>.
 */
public class PostReceiver implements HttpHandler
{
    private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile(" filename=\"([^\"]*)\"");

    private final File folder;

    /**
     * @param folder where the posts are stored
     */
    public PostReceiver(File folder)
    {
        this.folder = folder;
        folder.mkdirs();
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("receiving posts on port " + args[0] + " into " + args[1]);
    }

    /**
     * Serves a receiver on the port given (on all of this machine's addresses).
     *
     * @return the server, to stop
     */
    public static HttpServer start(int port, File folder) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new PostReceiver(folder));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                store(exchange);
                status = 200;
            } catch (IOException e) {
                e.printStackTrace();
                status = 500;
            }
        }
        byte[] answer = (status == 200 ? "stored\n" : "not stored\n").getBytes("US-ASCII");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private void store(HttpExchange exchange) throws IOException
    {
        File post;
        synchronized (this) {
            int id = 1;
            while (new File(folder, "post-" + id).exists()) {
                id++;
            }
            post = new File(folder, "post-" + id);
            if (!post.mkdirs()) {
                throw new IOException("can't make " + post);
            }
        }
        StringBuffer request = new StringBuffer(exchange.getRequestMethod() + " "
            + exchange.getRequestURI() + "\n");
        for (Iterator i = exchange.getRequestHeaders().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry header = (Map.Entry) i.next();
            for (Iterator v = ((List) header.getValue()).iterator(); v.hasNext(); ) {
                request.append(header.getKey() + ": " + v.next() + "\n");
            }
        }
        write(new File(post, "request.txt"), request.toString().getBytes("UTF-8"));

        InputStream body = exchange.getRequestBody();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            OutputStream out = new FileOutputStream(new File(post, "body.txt"));
            try {
                body.transferTo(out);
            } finally {
                out.close();
            }
            return;
        }
        MultipartStream parts = new MultipartStream(body,
            type.substring(at + "boundary=".length()).getBytes("US-ASCII"), 4096, null);
        for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary()) {
            String headers = parts.readHeaders();
            Matcher file = FILE_NAME.matcher(headers);
            Matcher name = NAME.matcher(headers);
            String stored = file.find() ? file.group(1) : (name.find() ? name.group(1) : "part") + ".txt";
            OutputStream out = new FileOutputStream(new File(post, new File(stored).getName()));
            try {
                parts.readBodyData(out);
            } finally {
                out.close();
            }
        }
    }

    private static void write(File file, byte[] bytes) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
