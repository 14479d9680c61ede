import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * The game window's sign-in, end to end: the stand-in server, and curl as the system browser
 * (src/test/resources, set as XDG_DATA_HOME and XDG_CONFIG_HOME for the test JVM).
 */
class ResidentWindowTest {
 /**
  * SWT widgets may only be touched on the display thread, so syncExec runs the supplier there and
  * waits. The array carries the result out of the lambda.
  */
 static String ui(Supplier<String> s){ var u=new String[1]; ResidentWindow.display.syncExec(()->u[0]=s.get()); return u[0]; } static String url(){ return ui(ResidentWindow.browser::getUrl); }
 /**
  * This polls 300 times at 100 ms, about 30 seconds. It also waits for the window thread to create
  * the browser, and fails with the last URL seen, or null if none was.
  */
 static String await(Predicate<String> p) throws Exception { String u=null; for(int i=0;i<300;i++){ if(ResidentWindow.browser!=null&&p.test(u=url()))return u; Thread.sleep(100);} return fail("Window stayed on "+u); }
 /**
  * A login link ends on play.html with the language and the ticket that the server issued; the
  * account page leaves the window where it was.
  */
 @Test void signIn() throws Exception {
  // The daemon thread keeps the window's event loop from holding the JVM open after the test.
  var server=new GameServer(0); var origin="http://localhost:"+server.http.getAddress().getPort(); var window=new Thread(()->ResidentWindow.main(new String[]{origin})); window.setDaemon(true); window.start();
  // The first wait also checks the page text so that the page has loaded before the test navigates
  // away.
  try{ await(u->u.equals(origin+"/play.html")&&ui(ResidentWindow.browser::getText).contains("Not signed in.")); ResidentWindow.display.asyncExec(()->ResidentWindow.browser.setUrl(origin+"/api/login?mode=register&lang=ja"));
   // The offset 8 is the length of "#ticket=", so only the ticket itself is looked up.
   var signed=await(u->u.startsWith(origin+"/play.html?lang=ja#ticket=")); assertTrue(server.tickets.contains(signed.substring(signed.indexOf("#ticket=")+8)));
   // After a one-second pause the URL must still be the signed-in page.
   ResidentWindow.display.asyncExec(()->ResidentWindow.browser.setUrl(origin+"/auth/realms/backrooms/account")); Thread.sleep(1000); assertEquals(signed,url());
  }finally{ ResidentWindow.display.asyncExec(()->{for(var shell:ResidentWindow.display.getShells())shell.dispose();}); server.http.stop(0); }
 }
 /**
  * The query parser drops pairs without "=", decodes values and keeps the last of a repeated key.
  */
 @Test void parse(){ assertEquals(Map.of("a","x y"),ResidentWindow.parse("a=1&b&a=x%20y")); }
}
