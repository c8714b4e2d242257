/*
 * WebSocket server that lets a client drive local printing. Each text message is a JSON object
 * whose "action" picks a handler, which replies on the same connection with JSON holding an
 * "action" name and usually a "data" field. Preview and print requests create a PrintPreview and
 * register it in printPreviewTaskList under the request id. Later "onePage" messages find it by
 * that id to supply page content, so a preview must start before its pages arrive. main runs the
 * server and relays console lines to every client until "exit" or end of input.
 */
package websocket;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import print.PrintPreview;
import print.WorkSheetView;

import util.Base64Coder;
import util.FF;
import util.HardInfo;
import util.Tools;

public class Server extends WebSocketServer {
    public static JSONArray emptyJSONArray = new JSONArray();
    /**
     * Shared by all connections and keyed by the id the client sends, so a repeated id replaces
     * the earlier task.
     */
    public static Hashtable<String, PrintPreview> printPreviewTaskList = new Hashtable<String, PrintPreview>();
    public Server(int port) throws UnknownHostException {
            super(new InetSocketAddress(port));
    }

    public Server(InetSocketAddress address) {
            super(address);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake ) {
            System.out.println(conn.getRemoteSocketAddress().getAddress().getHostAddress() + " entered the room!");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            System.out.println(conn + " has left the room!" );
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // A message that is not a JSON object makes this constructor throw before any handler
        // runs. An action matching no case is ignored and gets no reply.
        JSONObject cmd = new JSONObject(message);
        String action = cmd.optString("action","");
        FF.log("收到消息："+action);
        if (action.equals("getPrintServiceNameList"))
            getPrintServiceNameList(conn);
        if (action.equals("getClientCode"))
            getClientCode(conn);
        if (action.equals("preview"))
            printPreview(conn,cmd,true);
        if (action.equals("print"))
            printPreview(conn,cmd,false);
        if (action.equals("onePage"))
            setOnePageCommand(conn,cmd,cmd.optJSONArray("pageCommand",emptyJSONArray).toString());
        if (action.equals("getFileBase64Content"))
            getFileBase64Content(conn,cmd.optString("fileName",""));
    }

    @Override
    public void onMessage( WebSocket conn, ByteBuffer message ) {
            // Binary frames are rebroadcast to every connected client, including the sender.
            broadcast( message.array() );
            System.out.println( conn + ": " + message  );
    }

    /**
     * Replies with the names of all print services the Java print system finds, in lookup order.
     */
    public static void getPrintServiceNameList(WebSocket conn)
    {
        JSONArray serviceList = new JSONArray();
        PrinterJob.getPrinterJob();
        PrintService[] services = PrinterJob.lookupPrintServices();
        for(int i=0;i<services.length;i++)
        {
            String s = services[i].getName();
            serviceList.put(s);
        }
        JSONObject ret = new JSONObject();
        ret.put("action","getPrintServiceNameList");
        ret.put("data",serviceList);
        conn.send(ret.toString());
    }

    public static void getClientCode(WebSocket conn)
    {
        // The code is the MD5 hex of the MAC address, DES-encrypted with the default key and
        // Base32-encoded. Both steps are deterministic, so the same address always yields the same
        // code.
        String macAddress = HardInfo.getMACAddress();
        String t = FF.MD5(macAddress);
        t = FF.encryptString(t);
        JSONObject ret = new JSONObject();
        ret.put("action","getClientCode");
        ret.put("data",t);
        conn.send(ret.toString());
    }

    @Override
    public void onError( WebSocket conn, Exception ex ) {
    }
    @Override
    public void onStart() {
            System.out.println("Server started!");
            setConnectionLostTimeout(0);
            // The second call wins: lost-connection checks run every 100 seconds.
            setConnectionLostTimeout(100);
    }

    public static void main( String[] args ) throws InterruptedException , IOException {
            int port = 7999;
            try {
                    // A missing or non-numeric first argument leaves the port at 7999.
                    port = Integer.parseInt( args[ 0 ] );
            } catch ( Exception ex ) {
            }
            Server s = new Server( port );
            s.start();
            System.out.println( "Server started on port: " + s.getPort() );

            BufferedReader sysin = new BufferedReader(new InputStreamReader(System.in));
            while ( true ) {
                    String in = sysin.readLine();
                    // End of standard input is treated as "exit". That word is broadcast to
                    // clients too, and then stop waits up to 1000 ms.
                    if( in == null )
                            in = "exit";
                    s.broadcast( in );
                    if( in.equals( "exit" ) ) {
                            s.stop(1000);
                            break;
                    }
            }
    }

    /**
     * Unknown ids are ignored. The command source is stored for that page and the page repainted.
     * "printover" goes out when the last index arrives, whatever came before: with pageCount 3, it
     * follows pageIndex 2 even if pages 0 and 1 never arrived.
     */
    public static void setOnePageCommand(WebSocket conn,JSONObject onePage,String cmds)
    {
        String id = onePage.optString("id","");
        int pageIndex = onePage.optInt("pageIndex",0);
        PrintPreview pp = printPreviewTaskList.get(id);
        if(pp==null)
            return;
        pp.View.setPageCommandSource(pageIndex, cmds);
        pp.printPreviewPane.getPageComponent(pageIndex).repaint();
        if(pageIndex==pp.View.getPageCount()-1)
        {
            conn.send(new JSONObject().put("action", "printover").toString());
        }
    }

    /**
     * The whole file is read into memory. On any failure no reply is sent, so the client gets
     * nothing back.
     */
    public static void getFileBase64Content(WebSocket conn,String fileName)
    {
        FileInputStream fis=null;
        try
        {
            fis=new FileInputStream(new File(fileName));
            JSONObject ret = new JSONObject();
            ret.put("action","returnFileBase64Content");
            ret.put("data",new String(Base64Coder.encode(fis.readAllBytes())));
            conn.send(ret.toString());
        }
        catch(Exception ex)
        {
        }
        finally
        {
            if(fis!=null)
            {
                try{fis.close();}catch(Exception f){}
            }
        }
    }

    //param:{pageConfig:{..},pageCount:..,id:"..",printOption:{deviceName:"..",sheetName:".."},moreInfo:{..}}
    public static boolean printPreview(WebSocket conn,JSONObject param,boolean needPreview)
    {
        JSONObject paper=param.optJSONObject("pageConfig", new JSONObject());//如果传来的pageConfig就是空，这里也要给一个空的jsonobject；否则下面的 .getXXX 就得一个个地在实际调用的地方，判空处理了
        JSONObject moreInfo=param.optJSONObject("moreInfo", null);
        String id=param.optString("id","");
        JSONObject printOption=param.optJSONObject("printOption", new JSONObject());
        int pageCount=param.optInt("pageCount", 0);
        String printServiceName = printOption.optString("deviceName","");
        // With no print services at all, a message is shown locally and false is returned without
        // replying to the client.
        PrintService[] services = PrinterJob.lookupPrintServices();
        if(services.length==0)
        {
            Tools.ShowInfo(null, "请安装打印机（如果仅做预览，那么请随意安装一个打印机驱动程序）");
            return(false);
        }
        PrintService service = Tools.findPrintService(services, printServiceName);

        PrintPreview pp = new PrintPreview(new WorkSheetView(id,pageCount),needPreview,conn,moreInfo);

        // The task is registered before run so that onePage messages arriving during preview or
        // printing can find it by id.
        printPreviewTaskList.put(id,pp);
        PrinterJob pj = PrinterJob.getPrinterJob();

        PageFormat page = Tools.createPageFormat(pj, paper);
        String sheetName = printOption.optString("sheetName", "");
        HashPrintRequestAttributeSet config = Tools.createHashPrintRequestAttributeSet(printOption, sheetName, pageCount);

        // The same PageFormat goes to the job and to the PrintPreview, keeping pagination and
        // printing in step.
        pj.setPrintable(pp, page);
        pp.setPrintParameter(service, page, config);

        try 
        {
            // A failure here or in run is logged and gives false, but the task stays registered
            // under its id.
            pj.setPrintService(service);
            pp.run(page);
        } 
        catch (Exception exception ) 
        {
            FF.log(exception);
            return(false);
        }

        return(true);
    }
}
