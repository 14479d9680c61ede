/*
 * Picks a game server, checks that it is up and reports this client's version, then starts the
 * platform window in a child JVM. The address comes from the first argument, then the
 * BACKROOMS_URL variable, then a local server on port 18480 if that answers, and finally a
 * packaged resource.
 */
import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JOptionPane;

public class BackroomsClient {
 /**
  * Accepts any https address, but plain http only when the host is exactly localhost or 127.0.0.1.
  */
 static boolean safe(URI u){ return "https".equals(u.getScheme()) || ("http".equals(u.getScheme()) && Set.of("localhost","127.0.0.1").contains(u.getHost())); }
 static final HttpClient NET = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();
 static boolean live(String s){ try{ var u=URI.create(s); if(!safe(u)) return false; var r=NET.send(HttpRequest.newBuilder(u.resolve("/api/status")).timeout(Duration.ofSeconds(5)).build(),HttpResponse.BodyHandlers.ofString()); return r.statusCode()==200&&r.body().contains("\"online\":true")&&r.body().contains("\"version\":\"0.1.0\""); }catch(Exception e){ return false; } }
 public static void main(String[] args) throws Exception {
  // The local port is tried only when neither an argument nor the variable is set. Whichever
  // address wins must still pass live; otherwise a bilingual dialog shows it and main returns.
  String packaged=new String(BackroomsClient.class.getResourceAsStream("/server-url").readAllBytes()).strip(); String server=args.length>0?args[0]:System.getenv("BACKROOMS_URL"); if(server==null) server=live("http://localhost:18480")?"http://localhost:18480":packaged; if(!live(server)) { JOptionPane.showMessageDialog(null,"サーバーの接続とクライアントの更新を確認してください。\nCheck the connection and download the current client.\n"+server,"BACKROOMS ONLINE",JOptionPane.ERROR_MESSAGE); return; }
  String base=URI.create(server).resolve("/").toString().replaceFirst("/$",""); String os=System.getProperty("os.name").toLowerCase(Locale.ROOT); String arch=System.getProperty("os.arch").contains("aarch64")?"aarch64":"x86_64"; String role=(os.contains("mac")?"cocoa.macosx":os.contains("win")?"win32.win32":"gtk.linux")+"."+arch;
  // Extract the platform's SWT jar and relaunch with it on the classpath; fall back to the web client.
  try(var jar=BackroomsClient.class.getResourceAsStream("/platform/"+role+".jar")){ if(jar==null){Desktop.getDesktop().browse(URI.create(base+"/play.html"));return;} var swt=Files.createTempFile("backrooms-swt-",".jar"); try{ Files.copy(jar,swt,StandardCopyOption.REPLACE_EXISTING); var exe=Path.of(System.getProperty("java.home"),"bin",os.contains("win")?"javaw.exe":"java").toString(); var self=Path.of(BackroomsClient.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(); var command=new ArrayList<>(List.of(exe)); if(os.contains("mac")) command.add("-XstartOnFirstThread"); if(os.contains("win")) command.add("-Dorg.eclipse.swt.browser.DefaultType=edge"); Collections.addAll(command,"-cp",self+File.pathSeparator+swt,"ResidentWindow",base); var process=new ProcessBuilder(command).inheritIO().start(); if(process.waitFor()!=0&&Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI.create(base+"/play.html")); } finally{Files.deleteIfExists(swt);} } }
}
