import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's server and its sign-in service, which are not rebuilt here: it answers
 * what the client calls, with no login form. Start it with
 * {@code java -cp target/client.jar stubs/GameServer.java [port]}; the port is 18480 unless given.
 */
public final class GameServer {
 /** A code keeps the challenge, nonce and redirect of the request that got it, until it is traded once. */
 record Grant(String challenge,String nonce,String redirect){}
 static final SecureRandom RANDOM=new SecureRandom(); static final String PAGE="""
  <!doctype html><meta charset="utf-8"><title>BACKROOMS ONLINE</title><h1>BACKROOMS ONLINE</h1><p id="ticket">Not signed in.</p>
  <p><a href="/api/login?mode=login&lang=en">Log in</a> | <a href="/api/login?mode=register&lang=ja">新規登録</a> | <a href="/api/login?mode=verify&lang=en">Verify email</a> | <a href="/api/login?mode=recover&lang=ja">パスワード再設定</a> | <a href="/auth/realms/backrooms/account">Account</a></p>
  <script>var t=new URLSearchParams(location.hash.slice(1)).get("ticket");if(t)document.getElementById("ticket").textContent="Ticket: "+t;</script>
  """;
 final Map<String,Grant> codes=new ConcurrentHashMap<>(); final Set<String> tickets=ConcurrentHashMap.newKeySet(); final HttpServer http;
 GameServer(int port) throws IOException { http=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),port),16); http.createContext("/",this::handle); http.start(); }
 static String random(){var b=new byte[32];RANDOM.nextBytes(b);return Base64.getUrlEncoder().withoutPadding().encodeToString(b);}
 static String sha256(String s) throws Exception { return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII))); }
 static Map<String,String> query(String q){var m=new HashMap<String,String>(); if(q!=null) for(var pair:q.split("&")){var kv=pair.split("=",2); if(kv.length==2)m.put(kv[0],URLDecoder.decode(kv[1],StandardCharsets.UTF_8));} return m;}
 /**
  * The sign-in routes take only client_id city, response type code and S256 with a loopback http
  * redirect, and answer it with a fresh code; /api/desktop trades a known code once, for a fresh
  * ticket, when nonce, redirect and verifier match it. Anything else is 400 or 404.
  */
 void handle(HttpExchange x) throws IOException {
  try(x){ var path=x.getRequestURI().getPath(); var get=x.getRequestMethod().equals("GET"); int status=404; String type="text/plain; charset=utf-8", body="Not found";
   try{ if(get&&path.equals("/api/status")){status=200; type="application/json"; body="{\"online\":true,\"version\":\"0.1.0\"}";}
    else if(get&&path.equals("/play.html")){status=200; type="text/html; charset=utf-8"; body=PAGE;}
    else if(get&&path.matches("/auth/realms/backrooms/protocol/openid-connect/(auth|registrations)")){ var q=query(x.getRequestURI().getRawQuery()); var redirect=URI.create(q.getOrDefault("redirect_uri",""));
     status=400; body="Invalid sign-in request";
     if("city".equals(q.get("client_id"))&&"code".equals(q.get("response_type"))&&"S256".equals(q.get("code_challenge_method"))&&q.containsKey("code_challenge")&&"http".equals(redirect.getScheme())&&Set.of("127.0.0.1","localhost").contains(redirect.getHost())){
      var code=random(); codes.put(code,new Grant(q.get("code_challenge"),q.get("nonce"),redirect.toString())); status=302; body=""; x.getResponseHeaders().set("Location",redirect+"?code="+code+"&state="+q.getOrDefault("state",""));}}
    else if(path.equals("/api/desktop")&&x.getRequestMethod().equals("POST")){ var request=JsonParser.parseString(new String(x.getRequestBody().readAllBytes(),StandardCharsets.UTF_8)).getAsJsonObject(); var grant=codes.remove(request.get("code").getAsString());
     status=400; body="Invalid code";
     if(grant!=null&&grant.nonce().equals(request.get("nonce").getAsString())&&grant.redirect().equals(request.get("redirect").getAsString())&&grant.challenge().equals(sha256(request.get("verifier").getAsString()))){
      var ticket=random(); tickets.add(ticket); var answer=new JsonObject(); answer.addProperty("ticket",ticket); status=200; type="application/json"; body=answer.toString();}}
   }catch(Exception e){status=400; body="Bad request";}
   var bytes=body.getBytes(StandardCharsets.UTF_8); x.getResponseHeaders().set("Content-Type",type); x.sendResponseHeaders(status,bytes.length==0?-1:bytes.length); x.getResponseBody().write(bytes);
   System.out.println(x.getRequestMethod()+" "+path+" "+status); }
 }
 public static void main(String[] args) throws IOException { var server=new GameServer(args.length>0?Integer.parseInt(args[0]):18480); System.out.println("Game server stand-in on http://localhost:"+server.http.getAddress().getPort()); }
}
