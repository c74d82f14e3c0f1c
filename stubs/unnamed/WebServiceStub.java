// Stand-in for the app's web service (it cannot be had): a loopback HTTP server answering the app's SOAP calls and file downloads from a data folder.
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The data folder holds everything it answers:
 * - theme images: n_thumb_<style>_<k>.png, n_<style>_<k>.png and the same with p_ and l_;
 * - music: <name>.mp3;
 * - app icons: <package>.png, and applist.txt with one "package,label" per line;
 * - clickcount.properties, the click counts it keeps (made on the first click).
 * SOAP methods (POST to any path, the method is the body's element, arguments its children):
 * get_videoappsthemeslist(name): the n_thumb_ themes (name is the app, one app is served);
 * get_themelist_bythemename(name): the thumbnails of every prefix whose style is name;
 * get_videoapps_song(appname): the .mp3 names (one app is served);
 * get_app_package_and_appname_listbanner(apppackagename): applist.txt less the caller's package;
 * clickcount_bypackagename(packagename): adds one to the package's count and returns it.
 * Names are returned without their extension, sorted. GET returns the file named by the path's
 * last segment, 404 when there is none.
 */
public class WebServiceStub {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final File dataDir;
    private final HttpServer server;

    private WebServiceStub(File dataDir, HttpServer server) {
        this.dataDir = dataDir;
        this.server = server;
    }

    /**
     * Starts a server on 127.0.0.1 (any free port) answering from dataDir, and points
     * Decryptor at it by setting the system property "webservice.url" to url().
     */
    public static WebServiceStub start(File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final WebServiceStub stub = new WebServiceStub(dataDir, server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    stub.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        System.setProperty("webservice.url", stub.url());
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:<port>" */
    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("GET".equals(method)) {
            sendFile(exchange);
        } else if ("POST".equals(method)) {
            answerSoap(exchange);
        } else {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
        }
    }

    private void sendFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(dataDir, name);
        if (name.isEmpty() || !file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
        OutputStream out = exchange.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
    }

    private void answerSoap(HttpExchange exchange) throws IOException {
        String namespace = "";
        String method = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = firstChild(firstChild(doc.getDocumentElement(), "Body"), null);
            namespace = body.getNamespaceURI() != null ? body.getNamespaceURI() : "";
            method = body.getLocalName();
            Map<String, String> args = new LinkedHashMap<String, String>();
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.ELEMENT_NODE)
                    args.put(n.getLocalName(), n.getTextContent());
            if (!dataDir.isDirectory())
                throw new IOException("data folder missing: " + dataDir);
            List<String> result = call(method, args);
            StringBuilder xml = new StringBuilder("<").append(method).append("Response xmlns=\"")
                    .append(escape(namespace)).append("\">");
            for (String s : result)
                xml.append("<string>").append(escape(s)).append("</string>");
            xml.append("</").append(method).append("Response>");
            send(exchange, HttpURLConnection.HTTP_OK, xml.toString());
        } catch (Exception e) {
            send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>");
        }
    }

    private List<String> call(String method, Map<String, String> args) throws IOException {
        if ("get_videoappsthemeslist".equals(method))
            return names("n_thumb_.*", ".png");
        if ("get_themelist_bythemename".equals(method))
            return names("[^_]+_thumb_" + Pattern.quote(arg(args, "name")) + "_.*", ".png");
        if ("get_videoapps_song".equals(method))
            return names(".*", ".mp3");
        if ("get_app_package_and_appname_listbanner".equals(method))
            return appList(arg(args, "apppackagename"));
        if ("clickcount_bypackagename".equals(method))
            return Collections.singletonList(countClick(arg(args, "packagename")));
        throw new IOException("unknown method " + method);
    }

    private static String arg(Map<String, String> args, String name) throws IOException {
        String value = args.get(name);
        if (value == null)
            throw new IOException("missing argument " + name);
        return value;
    }

    /** File names in the data folder matching regex + extension, without the extension. */
    private List<String> names(String regex, String extension) {
        Pattern pattern = Pattern.compile(regex + Pattern.quote(extension));
        List<String> names = new ArrayList<String>();
        for (String f : dataDir.list())
            if (pattern.matcher(f).matches())
                names.add(f.substring(0, f.length() - extension.length()));
        Collections.sort(names);
        return names;
    }

    private List<String> appList(String callerPackage) throws IOException {
        List<String> entries = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(dataDir, "applist.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.substring(0, line.indexOf(',')).equals(callerPackage))
                entries.add(line);
        }
        return entries;
    }

    private synchronized String countClick(String packageName) throws IOException {
        File file = new File(dataDir, "clickcount.properties");
        Properties counts = new Properties();
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            counts.load(in);
            in.close();
        }
        int count = Integer.parseInt(counts.getProperty(packageName, "0")) + 1;
        counts.setProperty(packageName, String.valueOf(count));
        OutputStream out = new FileOutputStream(file);
        counts.store(out, null);
        out.close();
        return String.valueOf(count);
    }

    private static Element firstChild(Element parent, String localName) throws IOException {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        throw new IOException("no " + (localName != null ? localName : "method") + " element in the request");
    }

    private static void send(HttpExchange exchange, int status, String bodyXml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + bodyXml + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
