import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * The launcher's server check and the resources that its relaunch reads.
 */
class BackroomsClientTest {
 /**
  * Only a loopback server that reports online with version 0.1.0 is live; plain http to another
  * host and a URI that does not parse are not, and send nothing.
  */
 @Test void live() throws Exception {
  // The version sits in a one-element array so that the handler, a lambda, sees the change made
  // later in the test. Port 0 lets the system choose a free port.
  var version=new String[]{"0.1.0"}; var server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),4); server.createContext("/api/status",x->{var b=("{\"online\":true,\"version\":\""+version[0]+"\"}").getBytes(StandardCharsets.UTF_8); x.sendResponseHeaders(200,b.length); x.getResponseBody().write(b); x.close();}); server.start();
  // The same server stops counting as live once it reports 0.2.0, so the version must match
  // exactly.
  try{ var url="http://127.0.0.1:"+server.getAddress().getPort(); assertTrue(BackroomsClient.live(url)); version[0]="0.2.0"; assertFalse(BackroomsClient.live(url)); }finally{server.stop(0);}
  assertFalse(BackroomsClient.live("http://game.example")); assertFalse(BackroomsClient.live("http://bad host"));
 }
 /**
  * The classes hold the packaged server URL and this platform's SWT jar, with SWT's Display in it.
  */
 @Test void packaged() throws Exception {
  assertEquals("http://localhost:18480",new String(BackroomsClient.class.getResourceAsStream("/server-url").readAllBytes(),StandardCharsets.UTF_8).strip());
  // Any architecture other than aarch64 is checked against the x86_64 jar.
  var arch=System.getProperty("os.arch").contains("aarch64")?"aarch64":"x86_64"; var found=false;
  // The flag only ever goes from false to true. A missing jar resource makes ZipInputStream throw
  // rather than fail the assertion.
  try(var jar=new ZipInputStream(BackroomsClient.class.getResourceAsStream("/platform/gtk.linux."+arch+".jar"))){ for(var e=jar.getNextEntry();e!=null;e=jar.getNextEntry()) found|=e.getName().equals("org/eclipse/swt/widgets/Display.class"); }
  assertTrue(found);
 }
}
