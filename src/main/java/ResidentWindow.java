/*
 * Shows the game page from the origin given as the first argument in an SWT browser and moves
 * sign-in out to the system browser. A location listener cancels login navigations and runs auth
 * on a daemon thread. That thread waits for a loopback redirect carrying a code, trades it at
 * /api/desktop for a ticket, and loads the play page with it. main sets origin, display and
 * browser before any navigation can fire, and signing allows one sign-in at a time.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public final class ResidentWindow {
 /**
  * signing is set in the listener and cleared through asyncExec, so only the UI thread touches it.
  */
 static String origin; static Browser browser; static Display display; static final SecureRandom RANDOM=new SecureRandom(); static boolean signing;
 /**
  * random gives 32 bytes as unpadded base64url, always 43 characters. parse drops pieces without
  * =, decodes values but not keys, and lets a later repeat win: a=1&b&a=2 gives {a=2}, and null
  * gives an empty map.
  */
 static String random(){var b=new byte[32];RANDOM.nextBytes(b);return Base64.getUrlEncoder().withoutPadding().encodeToString(b);} static String encode(String s){return URLEncoder.encode(s,StandardCharsets.UTF_8);} static Map<String,String> parse(String q){var m=new HashMap<String,String>(); if(q==null)return m; for(var pair:q.split("&")){var kv=pair.split("=",2);if(kv.length==2)m.put(kv[0],URLDecoder.decode(kv[1],StandardCharsets.UTF_8));}return m;}
 /**
  * Falls back to the AWT desktop browser when SWT's launcher reports failure.
  */
 static void open(String value) throws Exception { if(!Program.launch(value))Desktop.getDesktop().browse(URI.create(value)); }
 // Runs the OpenID Connect code flow (PKCE) in the system browser via a loopback redirect, then trades the code for a game ticket.
 static void auth(String loginUrl) throws Exception {
  var query=parse(URI.create(loginUrl).getRawQuery()); var language="en".equals(query.get("lang"))?"en":"ja"; var nonce=random(); var verifier=random(); var state=random(); var result=new CompletableFuture<String>(); var callback=HttpServer.create(new InetSocketAddress("127.0.0.1",0),4); var redirect="http://127.0.0.1:"+callback.getAddress().getPort()+"/native-callback";
  // Only a GET that echoes the state, carries a code and arrives before completion is accepted.
  // The first such request completes the future, and every other request gets 400.
  callback.createContext("/native-callback",exchange->{try{var values=parse(exchange.getRequestURI().getRawQuery()); boolean ok=exchange.getRequestMethod().equals("GET")&&state.equals(values.get("state"))&&values.containsKey("code")&&!result.isDone(); var body=(ok?(language.equals("ja")?"認証が完了しました。ゲームのウィンドウに戻ってください。":"Signed in. Return to the game window."):"Invalid login response.").getBytes(StandardCharsets.UTF_8); exchange.getResponseHeaders().set("Content-Type","text/plain; charset=utf-8"); exchange.getResponseHeaders().set("Cache-Control","no-store"); exchange.sendResponseHeaders(ok?200:400,body.length); exchange.getResponseBody().write(body); if(ok)result.complete(values.get("code"));}finally{exchange.close();}});
  // The challenge is base64url of SHA-256 over the verifier's ASCII bytes. recover inserts its
  // action right after /auth?. After five minutes, get throws TimeoutException, which the worker
  // reports as a failed sign-in.
  callback.start(); try{ var mode=query.getOrDefault("mode","login"); var route=mode.equals("register")?"/registrations":"/auth"; var challenge=Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))); var destination=origin+"/auth/realms/backrooms/protocol/openid-connect"+route+"?client_id=city&response_type=code&scope=openid%20profile%20email&redirect_uri="+encode(redirect)+"&nonce="+nonce+"&state="+state+"&code_challenge_method=S256&code_challenge="+challenge+"&ui_locales="+language; if(mode.equals("verify"))destination+="&kc_action=VERIFY_EMAIL"; if(mode.equals("recover"))destination=destination.replace("/openid-connect/auth?","/openid-connect/auth?kc_action=UPDATE_PASSWORD&"); open(destination); var code=result.get(5,TimeUnit.MINUTES);
   // The exchange must repeat the same nonce, verifier and redirect, and a non-200 reply throws.
   // setUrl runs through asyncExec because SWT widgets belong to the UI thread.
   var request=new JsonObject(); request.addProperty("code",code); request.addProperty("nonce",nonce); request.addProperty("verifier",verifier); request.addProperty("redirect",redirect); var api=HttpRequest.newBuilder(URI.create(origin+"/api/desktop")).timeout(Duration.ofSeconds(20)).header("Content-Type","application/json").POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(); var response=BackroomsClient.NET.send(api,HttpResponse.BodyHandlers.ofString()); if(response.statusCode()!=200)throw new Exception("Token exchange failed ("+response.statusCode()+")"); var ticket=JsonParser.parseString(response.body()).getAsJsonObject().get("ticket").getAsString(); display.asyncExec(()->{if(!browser.isDisposed())browser.setUrl(origin+"/play.html?lang="+language+"#ticket="+ticket);});
  }finally{callback.stop(0);} }
 /**
  * A login link that arrives while signing is set is dropped. The daemon worker cannot keep the
  * JVM alive, and a failure shows a retry dialog. Account pages and off-origin addresses other
  * than about:blank are blocked, then opened externally only if they are https or under
  * origin/auth/.
  */
 public static void main(String[] args){ origin=args[0]; display=new Display(); var shell=new Shell(display); shell.setText("BACKROOMS ONLINE"); shell.setSize(1280,800); shell.setLayout(new FillLayout()); browser=new Browser(shell,SWT.NONE); browser.addLocationListener(new LocationAdapter(){public void changing(LocationEvent e){ if(e.location.startsWith(origin+"/api/login?")){e.doit=false; if(signing)return; signing=true; var worker=new Thread(()->{try{auth(e.location);}catch(Exception exception){if(!display.isDisposed())display.asyncExec(()->{if(!shell.isDisposed()){var dialog=new MessageBox(shell,SWT.ICON_INFORMATION|SWT.OK);dialog.setMessage("認証を完了できませんでした。もう一度ログインしてください。\nSign-in did not complete. Please try again.");dialog.open();}});}finally{if(!display.isDisposed())display.asyncExec(()->signing=false);}}); worker.setDaemon(true); worker.start();} else if(e.location.startsWith(origin+"/auth/realms/backrooms/account")||(!e.location.startsWith(origin+"/")&&!e.location.equals("about:blank"))){e.doit=false; try{if("https".equals(URI.create(e.location).getScheme())||e.location.startsWith(origin+"/auth/"))open(e.location);}catch(Exception ignored){}}}}); browser.setUrl(origin+"/play.html"); shell.open(); while(!shell.isDisposed()) if(!display.readAndDispatch()) display.sleep(); display.dispose();}
}
