/*
 * Runs a single-threaded TCP server that answers one request per connection from ordering clients,
 * using a SQL Server database reached through the jTDS driver. main calls RH_Server_Init once to
 * redirect output to a log file, prune old files, read the INI, open the listening socket and
 * probe the database, then calls RunServer forever. RunServer accepts a client, reads one Base64
 * line of the form "Command:Data", checks or reopens the shared Connection, dispatches to a
 * handler that returns a SocketReturn, and writes back Base64 "status;content" before closing.
 * Handlers build SQL text with EscSql and send non-ASCII text through ChineseToUnicode. ClearSale
 * leaves sOrderKind and bLoaded set for the AddSaleM that follows it, so those two calls depend on
 * their order.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;

/**
 * All work runs on the thread that calls main, one client at a time. That is what lets the
 * per-connection fields (reader, writer, sIn) and the order fields (sOrderKind, bLoaded) be plain
 * instance fields.
 */
public class RH_Server extends Thread{
	
	//Socket 控制參數區
	private ServerSocket server = null;
	/**
	 * Fallback listening port, used when the INI leaves ServerPort missing, empty, zero or
	 * non-numeric. WritePDALog also maps this port and the next five to a one-letter server code.
	 */
	private static final int PORT = 8238;
	/**
	 * Written into the log header and used to name the version marker file, with slashes turned
	 * into underscores, so "a/b" gives a file named "ver_a_b".
	 */
	private static final String sVer = "2018/06/05"; // Server版本
	/**
	 * Zero means the INI gave no usable value; RH_Server_Init replaces zero with PORT before the
	 * ServerSocket is created.
	 */
	private int iServerPort =0; //Server 端 實際使用的Port
	/**
	 * Replaced on every reply by SendMsg and closed and cleared by CloseSocket, so it only refers
	 * to the current client.
	 */
	private BufferedWriter writer;
	/**
	 * Set by ReceiveMsg for each client and closed and cleared by CloseSocket.
	 */
	private BufferedReader reader;
	/**
	 * Decoded request line of the current client, also echoed in the log when the database check
	 * fails.
	 */
	private String sIn="";
	/**
	 * Separator between the numeric status and the content in every reply, so status 1 with
	 * content "OK" is sent as "1;OK" before encoding.
	 */
	private String sDiv = ";"; // 解析用
	
	//資料庫連線參數
	private String sDBIP=""; // 後台資料庫IP
	private String sDBPort=""; //後台資料庫連接Port
	private String sDBName=""; //後台資料庫名稱
	private String sDBUser=""; //後台資料庫連接帳號
	private String sDBPass=""; //後台資料庫連接密碼
	/**
	 * Filled once in RH_Server_Init from DBIP, DBPort and DBName. Both the startup probe and
	 * tryReConnectDB use it.
	 */
	private String sConnStr=""; //資料庫字串內容
	/**
	 * Startup gives up after this many failed connection attempts; with 2, the server tries twice,
	 * 3 seconds apart, then shows a dialog and exits.
	 */
	private int iMaxTryTimes = 2; //資料庫就許最大嘗試次數，超過則直接關閉
	private int iTryTimes = 0; //目前資料庫連線次數
	private Connection conn = null;
	private boolean bDBOk = false; //資料庫連線狀態
	/**
	 * Becomes true only after the CREATE TABLE batch succeeds, so a failed attempt is repeated on
	 * the next WritePDALog call.
	 */
	private boolean bCreateLogRun = false; //PDA_LOGS 資料表是否已建立
	/**
	 * Set by ClearSale from the open order row and consumed by the next AddSaleM, which resets it.
	 * The literal "NULL" is written unquoted so the column gets SQL NULL.
	 */
	private String sOrderKind = "NULL"; //取單的訂位號碼，若為新單或無order者須回傳 NULL
	/**
	 * True when ClearSale found an open order row; AddSaleM then logs the state as a reloaded
	 * order instead of a new one, and resets the flag.
	 */
	private boolean bLoaded = false; //SaleM是否已有取單
		
	//Socket 連線逾時關閉時間(用以解決client斷線後還在等待回應的BUG)(5000ms)
	private static final int SOCKETTIMEOUT = 5000;
	
	//回傳用 Return的資料結構
	public class SocketReturn {
		/**
		 * Status of the reply: handlers set 1 on success and 0 on bad input or a database error,
		 * and in the 0 case sContent holds an encoded error text.
		 */
		int iStatus;
		String sContent;
	}
	
	//寫LOG用
	private void WriteLog(String sMsg) {
		//日期
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy/MM/dd");
		// Output goes to System.out, which RH_Server_Init redirects to the log file, so entries
		// land in the file once startup has passed that point.
		String mDate = sdf.format(new java.util.Date());
		//時間
		java.text.SimpleDateFormat sdf2 = new java.text.SimpleDateFormat("hh:mm:ss");
		// "hh" is a 12-hour clock with no AM/PM marker, so 14:05:00 is printed as 02:05:00.
		String mTime = sdf2.format(new java.util.Date());
		System.out.println("["+mDate+" "+mTime
			+"]:\n"+ sMsg +"\n");
		//System GC
		sdf  = null;
		sdf2 = null;
	}
	
	//讀取INI設定
	private void ReadINI() throws IOException{
		// Reads RH_Server.ini from the working directory and splits each line at the first '='.
		// Keys are matched exactly with no trimming, so "DBIP = x" sets nothing, and a value keeps
		// any later '=' signs, so "DBPass=a=b" gives "a=b". Unknown keys are ignored, and a
		// missing file throws IOException to the caller.
		String line="";
		String stmp="";
		String stmp1="";
		int iPos=0;
		//在執行於Jar檔案是時，需注意路徑問題的相對FILE位置
		//使用JAR包裝後，路徑會變成JAR檔案所在的路徑
		stmp = System.getProperty("user.dir");
		FileReader fr=new FileReader(stmp+File.separator+"RH_Server.ini");
		BufferedReader brf=new BufferedReader(fr);
		WriteLog("ReadINI()");
		while((line = brf.readLine())!=null){
			//密碼不寫入LOG
			System.out.println(line.startsWith("DBPass=") ? "DBPass=****" : line);
			// Lines without '=' are skipped, so blank lines and free text do not stop the read.
			iPos = line.indexOf('=');
			if (iPos < 0) { //略過沒有 = 的行
				continue;
			}
			stmp = line.substring(0, iPos); 		//TAG
			stmp1 = line.substring(iPos+1); 		//Value
			if(stmp.equals("DBIP")) {
				sDBIP = stmp1;
			}
			else if(stmp.equals("DBPort")) {
				sDBPort = stmp1;
			}
			else if(stmp.equals("DBName")) {
				sDBName = stmp1;
			}
			else if(stmp.equals("DBUser")) {
				sDBUser = stmp1;
			}
			else if(stmp.equals("DBPass")) {
				sDBPass = stmp1;
			}
			else if(stmp.equals("ServerPort")) { //如果沒設定檔案，則使用預設值
				// An empty value and a non-numeric value both end as 0, which RH_Server_Init later
				// replaces with PORT.
				if(stmp1.equals("")) {
					stmp1 = "0";
				}
				try {
					iServerPort  = Integer.valueOf(stmp1);					
				}catch(NumberFormatException e) {
					iServerPort = 0;
				}
			}
		}
		brf.close();
		fr.close();
	}
		
	public String getExtension(File file) {
		// Returns the text after the last dot; a name with no dot gives lastIndexOf -1, so the
		// start is 0 and the whole name is returned.
		int startIndex = file.getName().lastIndexOf('.')+1;
		int endIndex = file.getName().length();
		return file.getName().substring(startIndex,endIndex);
	}
	
	//初始化資料及建立連線
	public void RH_Server_Init(){
		// The working directory is the base for the log folder, the version file and the INI file.
		String sc = System.getProperty("user.dir");
		// setDefaultUncaughtExceptionHandler is a static method of Thread, so the handler applies
		// to every thread in the process, not only the current one.
		Thread.currentThread().setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(sc));
		
		//建立Log檔
		//temp 檔名變數
		String mDate;
		String mTime;
		//temp 目錄變數
		File dir;
		//temp LOG檔變數
		File	file;
		//temp 時間變數
		java.text.SimpleDateFormat sdf;
		
		//------時間處理-------
		sdf = new java.text.SimpleDateFormat("yyyy/MM/dd");
		// Date and time are stripped of separators and joined into a 12-digit yyyyMMddHHmm name.
		// The pruning step below parses log names back into numbers in that same form.
		mDate = sdf.format(new java.util.Date()).replaceAll("/","");
		sdf =new java.text.SimpleDateFormat("HH:mm");
		mTime = sdf.format(new java.util.Date()).replace(":","");
		dir = new File(sc+File.separator+"log"+File.separator);
		if (!dir.isDirectory()) {
			dir.mkdir();
		}
		// FileOutputStream without append truncates, so a second start within the same minute
		// overwrites that minute's log.
		file = new File(sc+File.separator+"log"+File.separator+mDate+mTime+".log");
		sdf = null; //釋放sdf記憶體
		try {
			// From here on, WriteLog and every println go to the new log file. If the file cannot
			// be opened, output stays on the console.
			PrintStream printStream = new PrintStream(new FileOutputStream(file));
			System.setOut(printStream);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		//指定日期刪除LOG (30天前)
		String dDateStr="";
		// The cutoff is the date 30 days back with "2359" appended, giving a number in the same
		// 12-digit form as a log name. For day D, any log whose name is below (D-30)2359 is
		// deleted, so logs from 31 or more days ago are removed and newer ones are kept.
		Calendar calc = Calendar.getInstance();
		calc.setTime(new Date());
		calc.add(Calendar.DAY_OF_MONTH,-30);
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		dDateStr = df.format(calc.getTime()).replaceAll("/","");
		dDateStr = dDateStr+"2359";
		
		long lDate = Long.parseLong(dDateStr);
		//遍觀專案底下所有LOG檔名，超過一月刪除檔案，並刪除舊版本檔
		File directory = new File(sc);
		File []fList = directory.listFiles();
		//LOG 檔寫在 log 目錄下，一併檢查
		fList = Stream.concat(Arrays.stream(fList), Arrays.stream(dir.listFiles())).toArray(File[]::new);
		String sName;
		for(File logfile : fList) {
			 if (logfile.isFile()) {
				 String sExten = getExtension(logfile);
				 if (sExten.equals("log")) {
					 sName = logfile.getName();
					 int ilen= sName.length();
					 sName = sName.substring(0, ilen-4);
					 long lTmp;
					 // Every file ending in .log in either folder must have a purely numeric base
					 // name here, because Long.parseLong is not guarded.
					 lTmp = Long.parseLong(sName);
					 if (lDate > lTmp)
						 logfile.delete();
				 }				 
				 String fName = logfile.getName();
				 // Removes every earlier version marker, including one for the current version,
				 // which is recreated just below. Names shorter than four characters do not fit
				 // subSequence(0, 4).
				 if (fName.subSequence(0, 4).equals("ver_")) {
					 logfile.delete();
				 }
		     }
		 }
		
		//建立版本檔
		File fileVer = new File(sc+File.separator+"ver_"+sVer.replaceAll("/","_"));
		//temp 版本寫檔變數
		FileOutputStream  fos;
		try {
			// Append mode is used, but the marker was just deleted, so the file ends up holding
			// one line with the version.
			fos = new FileOutputStream(fileVer,true);
			String s = sVer.replaceAll("/","_") +"\n";
			fos.write(s.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//System GC
		dir = null; //釋放繁衍目錄Object
		fileVer = null; //釋放版本檔Object
		fos = null; //釋放版本寫入檔
		System.out.println("===== Server版本 : "+sVer+" =====");
	
		try {
			// ReadINI must run before the connection string and port are built, because both come
			// from the values it sets.
			ReadINI();
		}
		catch (IOException e) {
			WriteLog("ERROR!  " + e.getMessage());
			JOptionPane.showMessageDialog(null, "INI檔案讀取失敗!!" + e.getMessage(), "錯誤警告", JOptionPane.ERROR_MESSAGE);
			System.exit(0); // exit
		}
		//沒有設定檔預設值
		if (iServerPort == 0 )
			iServerPort = PORT;
		
		sConnStr = "jdbc:jtds:sqlserver://" + sDBIP + ":" + sDBPort + "/" + sDBName;
		//ServerSocket Init
		try {
			//未指定位址時綁定所有網路介面
			//200為連線等待佇列長度
			server = new ServerSocket(iServerPort,200);
		} catch (IOException e) {
			WriteLog("Socket啟動有問題 !");
			WriteLog("iServerPort: "+iServerPort);
			WriteLog("IOException :"+e.toString());
			JOptionPane.showMessageDialog(null, "ServerSocket啟動失敗!!"+e.getMessage(), "錯誤警告", JOptionPane.ERROR_MESSAGE);
			System.exit(0); // exit
		}
		
		WriteLog("Sever已啟動!");
		
		//DataBase Connection Init
		try {
			// Loading the class registers the jTDS driver with DriverManager; without it,
			// getConnection cannot resolve the jtds URL.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			bDBOk = false;
			e.printStackTrace(); //無法載入驅動屬於初始化錯誤，直接結束
			WriteLog("ERROR!  " + e.getMessage());
			JOptionPane.showMessageDialog(null, "INI ERROR [JAVA 未完整安裝]!!"+e.getMessage(), "錯誤警告", JOptionPane.ERROR_MESSAGE);
			System.exit(0); // exit
		}
		
		// The connection opened here only proves the settings work and is closed at once;
		// RunServer opens the connection that requests actually use.
		while (!bDBOk) {
			try {
				conn = DriverManager.getConnection(sConnStr, sDBUser, sDBPass);
				WriteLog("資料庫連線已建立!");
				bDBOk = true;
				conn.close();
			} catch (SQLException e) {
				WriteLog("資料庫 ERROR! ConnStr => "+sConnStr+", User => "+sDBUser+", Pass => ****");
				WriteLog("資料庫 ERROR!  " + e.getMessage());
				e.printStackTrace();
				bDBOk = false;
				iTryTimes++;
				if (iTryTimes >= iMaxTryTimes) {
					// The flag is set to true only so the loop condition is satisfied; System.exit
					// ends the process on the next lines either way.
					bDBOk = true;
					WriteLog("超過"+iTryTimes+"次嘗試都無法連上資料庫，請確認連線設定是否正確。");
					JOptionPane.showMessageDialog(null, "超過"+iTryTimes+"次嘗試都無法連上資料庫，請確認連線設定是否正確。", "錯誤警告", JOptionPane.ERROR_MESSAGE);
					System.exit(0); // exit
				}
				try {
					Thread.sleep(3000); //sleep 3s
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					WriteLog("SLEEP ERROR!  " + e1.getMessage());
				}
			}
		}
		
	}
	
	//測試連線
	private boolean connTest() {
		// Callers must ensure conn is non-null. Any SQLException, including one from a closed or
		// dropped connection, makes this return false so RunServer will try to reconnect.
		String sql = " SELECT 1 ";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// The rows are drained so the result set is fully read before it is closed.
			while (rs.next()) {}
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			WriteLog("DB Lost!!");
			WriteLog(ee.getMessage());
			return false;
		}
		return true;	
	}
	
	//接受 Client 連線
	private Socket ResponseSocket() throws IOException {
		Socket client = null;
		WriteLog("try to accept client..");
		// Blocks until a client connects. The timeout set below applies to reads on the accepted
		// socket, not to accept.
		client = server.accept();
		WriteLog("client accepted..");
		if(client != null)
			client.setSoTimeout(SOCKETTIMEOUT); //逾時時間
		WriteLog("client connected..");
		return client;
	}
	
	//Close Socket
	private void CloseSocket(Socket socket) throws IOException {
		//關閉這次的連線
		WriteLog("try to close client..");
		//關閉rd/wr GC
		if (reader!=null) {
			// Closing the reader or writer also closes the socket's stream; the explicit socket
			// close covers a client that never got a reader or writer.
			reader.close();
			reader = null;
		}

		if(writer!=null) {
			writer.close();
			writer = null;
		}
		
		if (socket!=null) {
			socket.close();
			// Only the local parameter is cleared; RunServer's own client variable still holds the
			// closed socket until it is reassigned.
			socket = null; 
		}

		WriteLog("client closed..");
	}
		
	//Socket Send
	private void SendMsg(Socket socket, SocketReturn sr)
	                      throws IOException {
		// For example, status 0 with content "x" becomes "0;x". It is then Base64-encoded from
		// default-charset bytes and sent as one newline-terminated line.
		String Msg = sr.iStatus + sDiv + sr.sContent ;
		//Base64編碼封裝
		Base64  base64 = new Base64();
		// A new writer wraps the socket stream on each send and is stored in the field so
		// CloseSocket can close it.
		writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		String send = new String(base64.encode(Msg.getBytes()));
		writer.write(send+"\n");
		writer.flush();
	}

	//Socket Receive
	private String ReceiveMsg(Socket socket)
            throws IOException {
		//Base64解碼
		Base64 base64 = new Base64();
		//Read From InputStream
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Reads one line, so a request must end with a newline. A timeout here throws out to
		// RunServer.
		String txt = reader.readLine();
		// A client that closes without sending anything yields null; turning that into "" makes
		// the dispatcher see no command, send no reply and close.
		if (txt == null) { //client 未送資料即斷線
			txt = "";
		}
		// The line is Base64-decoded with the default charset, mirroring SendMsg's encoding.
		txt = new String(base64.decode(txt.getBytes()));
		WriteLog("server get input from client socket => " + txt);	
		return txt;
	}
	
	public boolean tryReConnectDB() {
		try {
			// Opens a fresh connection and stores it in conn. It returns true on success and false
			// on either failure, so callers can try it as a fallback.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			conn = DriverManager.getConnection(sConnStr, sDBUser, sDBPass);
			WriteLog("(reconnect)資料庫連線已建立!");
			return true;
		} catch (SQLException e) {
			WriteLog("(reconnect)ERROR!  " + e.getMessage());
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			WriteLog("(reconnect)ERROR!  " + e.getMessage());
		}
		return false;
	}
	
	//開始運行 Server
	public void RunServer(){
		// The result is ignored here because every request checks the connection again before any
		// handler runs.
		tryReConnectDB();
		
		Socket client = null;
		
		String sCommand = "";
		String sData = "";
		
		WriteLog("RunServer IN!");
		try {
			 // The loop only ends through an IOException, which is handled below and makes this
			 // method return to main.
			 while(true) { 
				//連線
				client = ResponseSocket();
				sIn = ReceiveMsg(client);
				
				WriteLog("收到指令 : " + sIn);
				// && binds tighter than ||, so this reads (conn != null && connTest()) ||
				// tryReConnectDB(). A missing or failed connection leads to a reconnect, and the
				// request is refused only if that also fails.
				if (conn != null && connTest() || tryReConnectDB()) {
					/*
					 * 如果 conn = null, 那麼 connTest 會一直失敗
					 * 所以改寫成，若conn = null, 則即進入tryReConnectDB();
					 */
					
					//準備回傳資料
					SocketReturn sOut = new SocketReturn();
					String[] record;
					sCommand =""; //指令
					sData=""; 		 //資料
					
					if (!(sIn.equals("")))
					{
						//判定指令如果為空為初始化socket it will 先斷線
						record = sIn.split(":");
						sCommand = record[0]; //指令
						if (record.length > 1 ) {
							sData = record[1]; 		 //資料
						}
					}
					WriteLog("sCommand : "+ sCommand + ",sData : "+ sData);
					//回應
					if (sCommand.equals("GetTableMap")) {
						sOut = GetTableMap();
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetTableStatus")) {
						if (sData.equals("")) {
							sOut = GetTableStatus();							
						}
						else {
							sOut = GetTableStatus(sData);
						}
						SendMsg(client, sOut);							
					}
					else if (sCommand.equals("GetMMenu")) {
						sOut = GetMMenu(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetDMenu")) {
						sOut = GetDMenu(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetBom")) {
						sOut = GetBom(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetFlavor")) {
						sOut = GetFlavor(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("AddSaleM")) { //添加到PDA_SaleM
						sOut = AddSaleM(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("AddSaleD")) { //添加到PDA_SaleD
						sOut = AddSaleD(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("AddFlavor")) { //添加到PDA_SaleFlavor
						sOut = AddFlavor(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("AddCombine")) { //添加到PDA_Combine
						sOut = AddCombine(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetSaleM")) { //取得 PDA_SaleM 資料
						sOut = GetSaleM(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("UpdateTable")) { //更新桌次
						sOut = UpdateTable(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetSaleD")) {  //取得 PDA_SaleD 資料
						sOut = GetSaleD(sData);
						SendMsg(client, sOut);
						WriteLog("傳回內容 : "+ sOut);
					}
					else if (sCommand.equals("GetSaleFlavor")) { //取得 PDA_SaleFlavor 資料
						sOut = GetSaleFlavor(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetSaleCombine")) { //取得 PDA_Combine 資料
						sOut = GetSaleCombine(sData);
						SendMsg(client, sOut);
					}
					else if(sCommand.equals("ClearSale")) { //清除銷單
						sOut = ClearSale(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("AddLocalHot")) { //添加熱單快照回資料庫
						sOut = AddLocalHot(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("AddSaleD_Del")) { //添加到PDA_SaleD_Del,版本紀錄
						sOut = AddSaleD_Del(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetSaleDPrint")) {
						sOut = GetSaleDPrint(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetItemSpec")) { //用商品條碼取得商品名稱
						sOut = GetItemSpec(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetUserList")) { // 取得user list
						sOut = GetUserList();
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("ServerCheck")) { //Server 無回應時回傳資料用
						// ServerCheck is answered without a query, but it is only reached after
						// the connection check above has passed.
						sOut.iStatus = 1;
						sOut.sContent = "OK";
						SendMsg(client, sOut);
						WriteLog("ServerCheck => OK");
					}
					else if (sCommand.equals("BomCheck")) { //取得 Bom 異動時間檢查用
						sOut = BomCheck(sData);
						SendMsg(client, sOut);
					}
					else if (sCommand.equals("GetMenuColor")) { //取得選單顏色設定
						sOut = GetMenuColor();
						SendMsg(client, sOut);
					}
					//client 關閉
					CloseSocket(client);
					//釋放無用物件
					sOut = null;
				}
				else { //資料庫連線有問題或是null
					//例外狀況，回應訊息
					WriteLog("收到["+sIn+"]時後台資料庫連線失敗!");
					SocketReturn sr = new SocketReturn();
					sr.iStatus = 0;
					// The failure text is encoded the same way handlers encode theirs, so the
					// client can decode every status-0 message alike.
					sr.sContent = ChineseToUnicode("後台資料庫連線失敗!");
					SendMsg(client, sr);
					CloseSocket(client);
				}
			}
		}
		catch (IOException e) {
			// On any socket I/O error the listening socket is closed and reopened on the same
			// port. If reopening fails, the process exits.
			try{
				if (server != null) {
					server.close();			
					server = null;
				}
				//重新啟動Server
				server = new ServerSocket(iServerPort,200);					
				WriteLog("Server 重新啟動成功!");
			}catch(IOException er) {
				WriteLog("Server 重新啟動失敗 !");
				System.exit(0);
			}
			
			try {
				// The current client, which may be half-open after a timeout, is closed after the
				// listener is back. The finally block clears the fields even when that close fails
				// and the method returns early.
				CloseSocket(client);
			} catch (IOException e1) {
				return;
			}finally {
				writer =null; //清除rd/wr
				reader =null;
				client = null; //清除client
				//觸發GC
				System.gc();
			}
		}
	}
	
	//主程序
	public static void main(String[] args) {
		// One instance holds all state for the life of the process.
		RH_Server rhServer = new RH_Server();
		
		//啟動
		rhServer.RH_Server_Init();
		//RunServer 發生 IOException 後返回，再次運行
		while (true) {
			// RunServer only returns after handling an IOException, so calling it again resumes
			// serving.
			rhServer.RunServer();
		}
	}
	
	//將中文包裝成類似Unicode字元送回 client
    public String ChineseToUnicode(String s) {
        if (s == null) { //資料庫欄位為 null 時傳回空字串
            s = "";
        }
        String s1 = ""; 
        for (int i = 0; i < s.length(); i++) {
            s1 = s1+"\\u"+Integer.toHexString(s.charAt(i) & 0xffff);
        }
        return s1;
    }
     
    //Unicode字元解開成中文
    public static String UnicodeToChinese(String string) {
        String str = string.replace("\\u", ",");
        String[] s2 = str.split(",");
        String s1 = " ";
        for (int i = 1; i < s2.length; i++) {
        	// A segment that is not valid hex throws NumberFormatException to the caller.
        	s1 = s1 + (char) Integer.parseInt(s2[i], 16);
        }
        return s1.trim();
    }
    
    //SQL 字串常值跳脫單引號
    private static String EscSql(String s) {
    	// Doubles each single quote so the value stays one SQL string literal, e.g. O'Neil becomes
    	// O''Neil. A null input returns null.
    	return s == null ? null : s.replace("'", "''");
    }
    
    //寫入PDA狀態Log
	public boolean WritePDALog(String sState, String sSaleNo, String sCashNo, String sDeskNo, String sUserNo,
			String sSaleTime, String sgetDateTime, String sfinalDateTime, String sMemo)
	{
		// Appends one state row to PDA_LOGS, creating the table on the first successful call in
		// this process. It returns false if either the creation or the insert fails.
		String sql = "";
		String sOpCashNo = "";
		
		//依照不同的portID 定義不同 sOpCashNo
		switch (iServerPort) {
			case 8238:
				sOpCashNo = "Z";
				break;
			case 8239:
				sOpCashNo = "Y";
				break;
			case 8240:
				sOpCashNo = "X";
				break;
			case 8241:
				sOpCashNo = "W";
				break;
			case 8242:
				sOpCashNo = "V";
				break;
			case 8243:
				sOpCashNo = "U";
				break;
			default:
				sOpCashNo = "-";
				break;
		}
		
		//運行程式第一次才需要建立PDA_LOGS資料表
		if (!bCreateLogRun) {
			// IF NOT EXISTS makes the batch a no-op when the table is already there, so running it
			// once per process against an existing database is harmless.
			sql =   " IF NOT EXISTS (SELECT * FROM sys.sysobjects WHERE name='PDA_LOGS' AND xtype='U')" +
		  			" CREATE TABLE PDA_LOGS ( " + 
						"[State] [varchar](10) NOT NULL, " +
					  	"[OpCashNo] [varchar](3) NOT NULL, " +
					  	"[SaleNo] [varchar](12) NOT NULL, " +
						"[CashNo] [varchar](3) NOT NULL, " +
						"[DeskNo] [varchar](50) NULL, " +
					  	"[UserNo] [varchar](50) NULL, " +
					  	"[SaleTime] [varchar](4) NOT NULL, " +
					  	"[getDateTime] [datetime] NULL, " +
					  	"[finalDateTime] [datetime] NOT NULL, " +
					  	"[Memo] [varchar](100) NULL, " +
						"CONSTRAINT [PK_PDA_LOGS] PRIMARY KEY CLUSTERED (" +
							" [State] ASC,[SaleNo] ASC,[CashNo] ASC, [SaleTime] ASC, [finalDateTime] ASC" +
						" )WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY]" +
		  			" ) ON [PRIMARY]";
			
			try {
				Statement stmt = conn.createStatement();
				stmt.executeUpdate(sql);
				stmt.close();
				WriteLog("Done!");
				 bCreateLogRun = true;
			} catch (SQLException ee) {
				WriteLog(ee.getMessage());
				return false;
			}					  	
		}
		
		// Time arguments use a small convention: "" means the current database time, "-" means
		// NULL, and anything else is a quoted literal. AddSaleM passes "-" and "", so getDateTime
		// is NULL and finalDateTime is the time of the call.
		if (sgetDateTime.equals(""))
			sgetDateTime = "GETDATE()";
		else if (sgetDateTime.equals("-"))
			sgetDateTime = "NULL";
		else
			sgetDateTime = "'" + EscSql(sgetDateTime) + "'";
			
		if (sfinalDateTime.equals(""))
			sfinalDateTime = "GETDATE()";
		else if (sfinalDateTime.equals("-"))
			sfinalDateTime = "NULL";
		else
			sfinalDateTime = "'" + EscSql(sfinalDateTime) + "'";
		
		// The primary key covers State, SaleNo, CashNo, SaleTime and finalDateTime, so a second
		// identical row with the same finalDateTime makes the insert fail and the method return
		// false.
		sql = " INSERT INTO PDA_LOGS (State, OpCashNo, SaleNo, CashNo, DeskNo, UserNo, SaleTime, getDateTime, finalDateTime, Memo) VALUES (" +
				"'"+ EscSql(sState) + "'," + //狀態
				"'"+ sOpCashNo + "'," +  //Server Name
				"'"+ EscSql(sSaleNo) + "'," + //訂位號碼
				"'"+ EscSql(sCashNo) +"'," + //機號
				"'"+ EscSql(sDeskNo) +"',"+  //iPAD 號碼
				"'"+ EscSql(sUserNo) +"'," + //UserNo
				"'"+ EscSql(sSaleTime) +"'," + //桌次
				sgetDateTime +","+  //下單時間
				sfinalDateTime +"," +  //完成時間
				"'"+ EscSql(sMemo) +"' )"; //註記
		
		WriteLog(sql);
		try {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException ee) {
			WriteLog(ee.getMessage());
			return false;
		}	
		
		
		return true;
	}
    
    //取得桌次資料
    private SocketReturn GetTableMap() {
    	// Replies with one "Location,Area,TableNo,Seat,Status;" group per active table, with no
    	// text encoding. A NULL column appears as the text "null" through string concatenation.
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData=""; //內容資料
		WriteLog("GetTableMap Start!");
		String sql =" SELECT Location, Area, TableNo, Seat, Status FROM TableStatus WHERE DelFlg = 'N' ORDER BY Location ";		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sData = sData + rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + ";";
			} 
			WriteLog(sData);
			WriteLog("Table Map Sended!!");
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			// The catch pattern here is shared by every handler: status 0 and an encoded message
			// replace any partial data already built.
			iStatus =0;
			sData = ChineseToUnicode("取得桌次資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
    	return sr;
    }
    
    //更新桌次狀態
    private SocketReturn GetTableStatus() {
    	// Replies with "Location,Status;" for every table whose DelFlg is 'N', in location order.
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData=""; //內容資料
		WriteLog("GetTableStatus Start!");
		String sql =" SELECT Location, Status FROM TableStatus WHERE DelFlg = 'N' ORDER BY Location ";		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sData = sData + rs.getString(1) + "," + rs.getString(2) + ";";
			} 
			WriteLog(sData);
			WriteLog("Table Status Sended!!");
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("更新桌次狀態失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
    	return sr;
    }
    
    //指定區域及桌號更新桌次狀態
    private SocketReturn GetTableStatus(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData=""; //內容資料
		
		// The first character is the area and the rest is the table number, so "A12" gives area
		// "A" and table "12". The caller sends empty data to the no-argument overload instead.
		String sArea = sIn.substring(0,1);
		String sTableNo = sIn.substring(1,sIn.length());
		WriteLog("GetTableStatus("+sIn+") Start!");
		String sql =" SELECT Status FROM TableStatus WHERE DelFlg = 'N' AND Area = '" + EscSql(sArea) + "' AND TableNo = '" + EscSql(sTableNo) + "'";		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// Matching rows are concatenated with no separator; one matching table yields just
				// its status code.
				sData = sData + rs.getString(1);
			} 
			WriteLog(sData);
			WriteLog("Table Status("+sIn+") Sended!!");
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("更新桌次狀態失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
    	return sr;
    }
	   
    //取得主菜單
    private SocketReturn GetMMenu(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetMMenu Start!");
		
		// Holds the newest BDate not later than now, read with getInt and compared with the
		// client's number.
		int iMDate; //伺服器端最新選單日期
		//伺服器目前選用版本(此選單伺服器用的是MDate <=)
		
		String sql =" SELECT BDate, SeqNo, Caption FROM PDA_MMENU WHERE BDate = (SELECT MAX(BDate) FROM PDA_MMENU WHERE BDate <= GETDATE()) ORDER BY SeqNo ";		
		try {
			Statement stmt = conn.createStatement();
			//Step1 比較日期看客戶端有無更新的菜單，若伺服器較新則回傳資料，否則傳回 None
			ResultSet  rs = stmt.executeQuery("SELECT MAX(BDate) FROM PDA_MMENU WHERE BDate <= GETDATE()");
			while (rs.next()) {
				iMDate =rs.getInt(1);
				// A client value equal to or newer than the server's gets "None". A non-numeric
				// value throws NumberFormatException, which is answered below with status 0.
				if (iMDate <= Integer.valueOf(sIn) ) {
					sData = "None"; //跟Client一樣新，不需再資料
					WriteLog("Main Menu Sended 'None' !!");
					rs.close();
					stmt.close();
					sr.iStatus = iStatus;
					sr.sContent = sData;
			    	return sr;
				}
			}
			
			//Step2 回傳資料
			rs.close();
			stmt.close();
			stmt = conn.createStatement();
			// Returns "BDate,SeqNo,Caption;" rows for that newest menu date, with the caption
			// encoded.
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String tmp = ChineseToUnicode(rs.getString(3));
				sData = sData + rs.getString(1) + "," + rs.getString(2) + "," + tmp + ";";
			} 
			WriteLog(sData);
			WriteLog("Main Menu Sended!!");
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("主菜單取得失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		} catch (NumberFormatException ee) { //客戶端選單日期不是數字
			iStatus =0;
			sData = ChineseToUnicode("收到不正確的指令內容。[GetMMenu]");
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
    	return sr;
    }
    
    //更新子菜單資料
    private SocketReturn GetDMenu(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		int iMDate; //伺服器端最新選單日期
		//伺服器目前選用版本(此選單伺服器用的是MDate <=)
		WriteLog("GetDMenu Start!");
		// Only items whose Product row is valid today are returned; style 111 formats dates as
		// yyyy/mm/dd strings for the BDate and EDate comparison.
		String sql ="SELECT D.BDate AS BDate, D.MSeqNo AS MSeqNo, D.SeqNo AS SeqNo, D.Caption AS Caption, D.Barcode AS Barcode, D.Combine AS Combine, RTRIM(P.Spec) AS Spec "+
					"FROM PDA_DMENU D JOIN Product P ON D.Barcode = P.Barcode " +
					"WHERE D.BDate = (SELECT MAX(BDate) FROM PDA_DMENU WHERE BDate <= GETDATE()) AND " +
					"P.BDate <= CONVERT(VARCHAR(10), GETDATE(),111) AND P.EDate >= CONVERT(VARCHAR(10), GETDATE(),111) " +
					"ORDER BY MSeqNo, SeqNo ";				
		try {
			Statement stmt = conn.createStatement();
			//Step1 比較日期看客戶端有無更新的菜單，若伺服器較新則回傳資料，否則傳回 None
			ResultSet rs = stmt.executeQuery("SELECT MAX(BDate) FROM PDA_DMENU WHERE BDate <= GETDATE()");
			while (rs.next()) {
				iMDate =rs.getInt(1);
				// Same freshness rule as GetMMenu: a client version at least as new as the
				// server's gets "None" with status 1.
				if (iMDate <= Integer.valueOf(sIn) ) {
					sData = "None"; //跟Client一樣新，不需再資料
					WriteLog("Detail Menu Sended 'None' !!");
					rs.close();
					stmt.close();
					sr.iStatus = iStatus;
					sr.sContent = sData;
			    	return sr;
				}
			}
			//Step2 回傳資料
			rs.close();
			stmt.close();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// Each row has seven fields, and only the caption and the product spec are
				// encoded.
				sData = sData + rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3)+ "," +
								ChineseToUnicode(rs.getString(4)) + "," + rs.getString(5) + "," + rs.getString(6) + "," + ChineseToUnicode(rs.getString(7)) + ";";
			} 
			WriteLog(sData);
			WriteLog("Detail Menu Sended!!");
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("菜單明細取得失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		} catch (NumberFormatException ee) { //客戶端選單日期不是數字
			iStatus =0;
			sData = ChineseToUnicode("收到不正確的指令內容。[GetDMenu]");
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
    	return sr;
    }
    
	//Bom 異動時間確認用
    private SocketReturn BomCheck(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("BomCheck Start!");
		// "0" means the client has no timestamp yet. Every non-empty timestamp compares greater
		// than '', so all rows are counted.
		if (sIn.equals("0"))
			sIn="";
		
		// UpdDate in style 120 is "yyyy-mm-dd hh:mi:ss" padded to CHAR(20); removing '-', ' ' and
		// ':' leaves a 14-digit yyyyMMddHHmmss string compared as text against the client's value.
		String sql =" SELECT COUNT(*) FROM Bom B1 JOIN PRODUCT P ON B1.BodyItem = P.Barcode " +
					"WHERE B1.MainItem IN (SELECT Barcode FROM PRODUCT WHERE Combine = 'Y' AND replace(replace(replace(CONVERT(CHAR(20),B1.UpdDate, 120),'-',''),' ',''),':','') > '" +  EscSql(sIn) + "') ";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs;
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// COUNT(*) yields one row, so the reply content is just the number as text, such
				// as "0".
				sData = rs.getString(1);
			}
			
			rs.close();
			stmt.close();
			WriteLog("BomCheck Sended!" + sData);
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("檢查 BOM 總筆數失敗!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
    	return sr;
    }
	
    //更新套餐資料
    private SocketReturn GetBom(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		int i=0; //Row計數
		WriteLog("GetBom Start!");
		if (sIn.equals("0"))
			sIn="";
		
		// Uses the same timestamp filter as BomCheck, so a client can call BomCheck first and then
		// fetch exactly the rows it counted. The DelFlg column comes from the product of the main
		// item, not the component.
		String sql =   " SELECT replace(replace(replace(CONVERT(CHAR(20),B1.UpdDate, 120),'-',''),' ',''),':','') AS UpdDate, RTRIM(B1.MainItem) AS MainItem, RTRIM(B1.BodyItem) AS BodyItem, B1.Kind AS Kind, B1.ExtraAmt AS ExtraAmt, RTRIM(P.Spec) AS Spec, " +
					   "(SELECT DISTINCT P.DelFlg FROM Product P JOIN Bom B ON P.Barcode = B.MainItem WHERE B.MainItem = B1.MainItem) AS DelFlg " +
					   "FROM Bom B1 JOIN PRODUCT P ON B1.BodyItem = P.Barcode " +
					   "WHERE B1.MainItem IN (SELECT Barcode FROM PRODUCT WHERE Combine = 'Y' AND replace(replace(replace(CONVERT(CHAR(20),B1.UpdDate, 120),'-',''),' ',''),':','') > '" +  EscSql(sIn) + "') " +
					   "ORDER BY MainItem, Kind";		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs;
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sData = sData + rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + "," + ChineseToUnicode(rs.getString(6)) + "," + rs.getString(7) + ";";
				// The server timestamp of the first row is logged next to the client's value to
				// help trace why rows were sent.
				if (i==0) {
					WriteLog("Bom Date Server => " + rs.getString(1) + ", Client = > " + sIn);
				}
				i++;
				// A progress line is written every 1000 rows, e.g. at 1000 and 2000, because large
				// BOMs build a long string.
				if ((i %1000)==0) { //每1000筆顯示一個訊息
					WriteLog("Bom Date collecting => " + i);
				}
			} 
			WriteLog("Bom Sended!! Row count => " + i);				
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("取得 Bom 資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
    	return sr;
    }
    
    //更新特殊製作檔 Flavor
    private SocketReturn GetFlavor(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetFlavor Start!");
		// UpdDate in style 112 is yyyyMMdd and is compared as text, so "0" returns every flavor
		// whose date starts with a digit above 0.
		String sql = 	" SELECT F.Barcode AS Barcode, F.Flavor AS Flavor, F.FlavorNo AS FlavorNo, CONVERT(CHAR(8), F.AddDate, 112) As AddDate, CONVERT(CHAR(8), F.UpdDate, 112) AS UpdDate, P.DelFlg AS DelFlg " +
						"FROM FLAVOR F JOIN PRODUCT P ON F.Barcode = P.Barcode " +
						"WHERE CONVERT(CHAR(8), F.UpdDate, 112) > '" +  EscSql(sIn) + "' ORDER BY F.Barcode ";		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs;
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String tmp = ChineseToUnicode(rs.getString(2));
				sData = sData +  rs.getString(1) + "," + tmp + "," 
							+ rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + ","
								+ rs.getString(6) + ";";
			} 
			WriteLog(sData);
			WriteLog("Flavor Sended!!");
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("取得特製資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
    	return sr;
    }
    
  //試著去SaleD 用SaleNo, CashNo 及 SeqNo 撈出 HotPrintFlag
    private SocketReturn GetSaleDPrint(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetSaleDPrint Start!");
		// Expects "CashNo,SaleNo,SeqNo"; any other count of comma parts is rejected with status 0.
		String aIn[] = sIn.split(",");
		if (aIn.length!=3) {
			sr.iStatus = 0;
			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[GetSaleDPrint]");
			return sr;
		}
		String sql = " SELECT HotPrintFlag FROM PDA_SaleD WHERE CashNo = '" + EscSql(aIn[0]) + "' AND SaleNo = '" + EscSql(aIn[1]) + "' AND SeqNo = '" + EscSql(aIn[2]) + "'";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs;
			//Step 1 執行撈出 PDA_SaleD Flag
			rs = stmt.executeQuery(sql);
			// Starts at "N", so no matching row also answers "N"; a matching row whose flag is "Y"
			// switches the answer to "Y".
			sData = "N";
			while (rs.next()) {
				String fP = rs.getString(1);
				//FLAG = Y 代表已列印
				if (fP.equals("Y")) {
					sData = "Y";
				}
			}
			WriteLog(sData);
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("檢查 SaleD 是否已列印失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
		return sr;
    }
	
    //更新桌次狀態
    private SocketReturn UpdateTable(String sRecord) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
    	// Accepts "Area,TableNo", which sets status 'E', or "Area,TableNo,Status", which sets that
    	// status. Other field counts are rejected.
    	String [] array = sRecord.split(",");
    	String sql="";
    	if (!(array.length==2 || array.length == 3)) {
			sr.iStatus = 0;
			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[UpdateTable]");
			return sr;
		}
    	if (array.length < 3) {
    		//只傳區域及桌號時解除鎖定
    		sql =" UPDATE TableStatus SET Status = 'E' WHERE Area = '" + EscSql(array[0]) +
    									"' AND TableNo = '" + EscSql(array[1]) + "' ";
    		WriteLog("桌次"+array[0]+array[1]+"解除鎖定!!");
    	}
    	else { //有傳狀態時以指定狀態鎖定桌次
    		sql =" UPDATE TableStatus SET Status = '" + EscSql(array[2]) + "' " +
					"WHERE Area = '" + EscSql(array[0]) + "' AND TableNo = '" + EscSql(array[1]) + "' ";
    		WriteLog("桌次"+array[0]+array[1]+"鎖定!!");
    	}
		try {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			sData = "OK";
			WriteLog("Done!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("更新桌次資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
    	return sr;
    }

    //新增主檔SaleM
    private SocketReturn AddSaleM(String sRecord) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog(sRecord);
		// The client sends nine fields, and the tenth column, OrderKind, is filled from the state
		// left by the last ClearSale.
		String sql_header = " INSERT INTO PDA_SaleM (CashNo, SaleNo, SaleTime, UserNo, CustLevel, WaitNo, CustCount, CustKind, Status, OrderKind ) VALUES (";
    	String []colum = sRecord.split(",");
    	// Exactly nine comma-separated fields are required, so an empty trailing field from a
    	// final comma is dropped by split and fails this check.
    	if (!(colum.length == 9)) {
			sr.iStatus = 0;
			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddSaleM]");
			return sr;
		}
    	String sql = sql_header;
		for (int i=0;i< colum.length;i++) {
			// A literal null or NULL field is written unquoted so the column gets SQL NULL instead
			// of the text.
			if (colum[i].equals("null") || colum[i].equals("NULL")) {
				sql = sql + colum[i] +",";
			}
			else {
				if (i==6) { //來客人數(整數)
					// CustCount goes in unquoted, so it must be 1 to 4 characters of optional
					// minus and digits: "12" and "-123" pass, while "12345" and "1a" are rejected
					// with status 0.
					if (colum[i].length() <=4 && colum[i].length() > 0 && colum[i].matches("-?\\d+")) {
						sql = sql + colum[i] +",";						
					}else {
						sr.iStatus = 0;
						sr.sContent =ChineseToUnicode("來客數數字輸入太大，請勿大於六位數。");
						WriteLog(sr.sContent);
						return sr;
					}
				}
				else if (i==4 || i==7) {
					//CustLevel 及 CustKind 做特別解碼
					sql = sql + "'"+ EscSql(UnicodeToChinese(colum[i])) +"'," ;//轉譯程中文.
				}
				else 
					sql = sql + "'"+ EscSql(colum[i]) +"'," ;//其他正常無編碼的
			}
		}
		//orderKind
		if (sOrderKind.equals("NULL")) {
			// The "NULL" marker from ClearSale or from the last reset is written as SQL NULL; any
			// real order kind is quoted.
			sql = sql + sOrderKind +",";
		}else {
			sql = sql + "'"+ EscSql(sOrderKind) +"',";			
		}
		// Drops the trailing comma left by the field loop before closing the VALUES list.
		sql = sql.substring(0,sql.length()-1);
		sql+=")";
		// The state log is written before the insert and regardless of its result. WaitNo (index
		// 5) is passed as the desk number and SaleTime (index 2) as the table slot.
		if (bLoaded) {
			//紀錄PDA狀態--取單
			WritePDALog("取單", colum[1], colum[0], colum[5], colum[3], colum[2], "-", "", "");
		}else {
			//紀錄PDA狀態--新單
			WritePDALog("新單", colum[1], colum[0], colum[5], colum[3], colum[2], "-", "", "");
			
		}
		// Resetting here means the next AddSaleM without a preceding ClearSale counts as a new
		// order with a NULL OrderKind.
		sOrderKind = "NULL";
		bLoaded = false;
		
		WriteLog(sql);
		try {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			sData = "OK";
			WriteLog("Done!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("新增 SaleM 失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		
		sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
    	return sr;
    }
    
    //新增訂單明細 SaleD
    private SocketReturn AddSaleD(String sRecord) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("AddSaleD Begin!!" + sRecord);
		String sql_header =" INSERT INTO PDA_SaleD (CashNo, SaleNo, SeqNo, Barcode, Qty, Combine, HotPrintFlag, CustNo, Memo1, Gift ) VALUES (";
    	// Rows are separated by ';' and each needs 10 comma fields. An empty payload splits to one
    	// empty record, which fails the field count below.
    	String []record = sRecord.split(";");
    	if (!(record.length >= 1)) {
			sr.iStatus = 0;
			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddSaleD]");
			return sr;
		}
    	// Each row is inserted on its own. A malformed later row returns after earlier rows are
    	// stored, and once any insert fails the status stays 0 while sData holds the text of the
    	// last row.
    	for (int i=0;i < record.length;i++) { //每一筆品項
        	String sql="";
        	String[] colum = record[i].split(",");
        	if (!(colum.length == 10)) {
    			sr.iStatus = 0;
    			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddSaleD]");
    			return sr;
    		}
        	sql = sql_header;
        	for (int j=0;j < colum.length;j++) {
        		if (colum[j].equals("null") || colum[j].equals("NULL")){
        			sql = sql + colum[j] +",";
        		}
        		else {
    				// Memo1 (index 8) is decoded from the client's encoding; a blank or all-space
    				// value is stored as SQL NULL instead of ''.
    				if (j==8) {
    					if (colum[j].replaceAll(" ","").equals("")) {
    						sql = sql + "null" +",";
    					}
    					else {
        					sql = sql + "'"+ EscSql(UnicodeToChinese(colum[j])) +"'," ;//轉譯程中文.
    					}
    				}
    				else
    					sql = sql + "'"+ EscSql(colum[j]) +"'," ;//其他正常無編碼的        			
        		}
    		}
        	sql = sql.substring(0, sql.length()-1);
        	sql +=")";
        	WriteLog(sql);
        	try {
        		Statement stmt = conn.createStatement();
        		stmt.executeUpdate(sql);
        		stmt.close();
        		sData = "OK";
				WriteLog("Done!");
        	} catch (SQLException ee) {
        		iStatus =0;
    			sData = ChineseToUnicode("新增 SaleD 失敗，小後台資料庫無法連線!!");
    			WriteLog(ee.getMessage());
    		}
        }
    	sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
    	return sr;
    }
    //新增熱單到資料庫
    private SocketReturn AddLocalHot(String sRecord) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		// Each row needs four fields, and OrderTime is filled with GETDATE() on the server.
		String sql_header = " INSERT INTO PLocalHot (TableNo, CustKind, TakeTime, PTableList, OrderTime ) VALUES (";
    	String []record = sRecord.split(";");
    	if (!(record.length >= 1)) {
			sr.iStatus = 0;
			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddLocalHot]");
			return sr;
		}
    	for (int i=0;i < record.length;i++) { //每一筆品項
        	String sql="";
        	String[] colum = record[i].split(",");
        	if (!(colum.length == 4)) {
    			sr.iStatus = 0;
    			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddLocalHot]");
    			return sr;
    		}
        	sql = sql_header;
        	for (int j=0;j < colum.length;j++) {
        		// CustKind is always decoded, even when it is the text "null", which decodes to ''
        		// instead of SQL NULL.
        		if (j==1) {
			    	sql = sql + "'"+ EscSql(UnicodeToChinese(colum[j])) +"'," ;//轉譯程中文.
        		}
        		else {
        			if (colum[j].equals("null") || colum[j].equals("NULL")){
        				sql = sql + colum[j] +",";
        			}
        			else
        				sql = sql + "'"+ EscSql(colum[j]) +"'," ;//其他正常無編碼的        			
        		}
    		}
        	// GETDATE() takes the place after the last field's comma, so no trailing comma has to
        	// be trimmed here.
        	sql +="GETDATE() )";
        	WriteLog(sql);
        	try {
        		Statement stmt = conn.createStatement();
        		stmt.executeUpdate(sql);
        		stmt.close();
        		sData = "OK";
				WriteLog("PLocalHot Insert Done!");
        	} catch (SQLException ee) {
        		iStatus =0;
    			sData = ChineseToUnicode("新增 SaleD 失敗，小後台資料庫無法連線!!");
    			WriteLog(ee.getMessage());
    		}
        }
    	sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
    	return sr;
    }
    
	//新增特製
    private SocketReturn AddFlavor(String sRecord) throws UnsupportedEncodingException {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		// Each row needs seven fields; the Flavor text at index 6 is decoded and has every space
		// removed, not only the outer ones.
		String sql_header =" INSERT INTO PDA_SaleFlavor (CashNo, SaleNo, SeqNo, SubKind, SubBarcode, FlavorNo, Flavor ) VALUES (";
    	String []record = sRecord.split(";");
    	if (!(record.length >= 1)) {
			sr.iStatus = 0;
			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddFlavor]");
			return sr;
		}
        for (int i=0; i<record.length; i++){
        	String[] colum = record[i].split(",");
        	if (!(colum.length == 7)) {
    			sr.iStatus = 0;
    			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddFlavor]");
    			return sr;
    		}
        	String sql = sql_header;
        	for (int j=0;j < colum.length;j++) {
        		if (colum[j].equals("null") || colum[j].equals("NULL")){
        			sql = sql + colum[j] +",";
        		}
        		else {
    				if (j==6) {
    					sql = sql + "'"+ EscSql(UnicodeToChinese(colum[j]).replace(" ", "")) +"'," ;//轉譯程中文.
    				}else
    				{
    					sql = sql + "'"+ EscSql(colum[j]) +"'," ;//其他正常無編碼的
    				}
        		}
    		}
        	sql = sql.substring(0, sql.length()-1);
        	sql +=")";
        	WriteLog(sql);
        	try {
        		Statement stmt = conn.createStatement();
        		stmt.executeUpdate(sql);
        		stmt.close();
        		sData = "OK";
				WriteLog("Done!");
        	} catch (SQLException ee) {
        		iStatus =0;
    			sData = ChineseToUnicode("新增特製失敗，小後台資料庫無法連線!!");
    			WriteLog(ee.getMessage());
    		}
        }
    	sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
    	return sr;
    }

    //新增套餐
    private SocketReturn AddCombine(String sRecord) throws UnsupportedEncodingException {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		// Each row needs seven fields; Memo1 at index 6 is decoded, and the extra trim leaves the
		// decoder's result unchanged.
		String sql_header =" INSERT INTO PDA_Combine (CashNo, SaleNo, SeqNo, Kind, Barcode, Qty, Memo1 ) VALUES (";
    	String []record = sRecord.split(";");
    	if (!(record.length >= 1)) {
			sr.iStatus = 0;
			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddCombine]");
			return sr;
		}
        for (int i=0; i<record.length; i++){
        	String[] colum = record[i].split(",");
        	if (!(colum.length == 7)) {
    			sr.iStatus = 0;
    			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddCombine]");
    			return sr;
    		}
        	String sql = sql_header;
        	for (int j=0;j < colum.length;j++) {
        		if (colum[j].equals("null") || colum[j].equals("NULL")){
        			sql = sql + colum[j] +",";
        		}
        		else {
    				if (j==6) {
    					sql = sql + "'"+ EscSql(UnicodeToChinese(colum[j]).trim()) +"'," ;//轉譯程中文.
    				}else
    				{
    					sql = sql + "'"+ EscSql(colum[j]) +"'," ;//其他正常無編碼的
    				}
        		}
    		}
        	sql = sql.substring(0, sql.length()-1);
        	sql +=")";
        	WriteLog(sql);
        	try {
        		Statement stmt = conn.createStatement();
        		stmt.executeUpdate(sql);
        		stmt.close();
        		sData = "OK";
				WriteLog("Done!");
        	} catch (SQLException ee) {
        		iStatus =0;
    			sData = ChineseToUnicode("新增 Combine 失敗，小後台資料庫無法連線!!");
    			WriteLog(ee.getMessage());
    		}
        }
    	sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
    	return sr;
    }
    
    //取得 PDA_SaleM 資料
    private SocketReturn GetSaleM(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetSaleM Start!");
		// Only open orders (Status 'O') are returned, as eight fields per row with CustLevel and
		// CustKind encoded the way AddSaleM decodes them.
		String sql = " SELECT CashNo, SaleNo, SaleTime, UserNo, CustLevel, WaitNo, CustCount, CustKind FROM PDA_SALEM WHERE SaleNo = '" +
		  EscSql(sIn) + "' " +
		  "AND Status = 'O'";		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sData = sData +  rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + ChineseToUnicode(rs.getString(5)) + ","
				+ rs.getString(6) + "," + rs.getString(7) + "," + ChineseToUnicode(rs.getString(8)) + ";";
			} 
			rs.close();
			stmt.close();
			WriteLog("GetSaleM Sended!!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("取回 SaleM 資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
		return sr;
    }
    
    //取回 PDA_SaleD 資料
    private SocketReturn GetSaleD(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetSaleD Start!");
		// The inner join drops lines whose Barcode has no PRODUCT row. ISNULL turns a NULL Memo1
		// into '', so it encodes to an empty field.
		String sql = " SELECT D.Barcode, D.Qty, D.Combine, D.HotPrintFlag, D.CustNo, ISNULL(D.Memo1,''), P.Spec, D.Gift, D.SeqNo FROM PDA_SALED D JOIN PRODUCT P ON D.Barcode = P.Barcode " +
		  					"WHERE D.SaleNo = '" + EscSql(sIn) + "' ORDER BY D.SeqNo";		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// SeqNo, selected ninth, is sent first, so a client reads SeqNo, Barcode, Qty,
				// Combine, HotPrintFlag, CustNo, Memo1, Spec, Gift.
				sData = sData +  rs.getString(9) + "," + rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + ","
				+ rs.getString(4) + "," + rs.getString(5) + "," + ChineseToUnicode(rs.getString(6)) + "," + ChineseToUnicode(rs.getString(7)) + "," + rs.getString(8) + ";";
			} 
			rs.close();
			stmt.close();
			WriteLog("GetSaleD Sended!!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("取回 SaleD 資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
		return sr;
    }
    
  //取回 PDA_SaleFlavor 資料
    private SocketReturn GetSaleFlavor(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetSaleFlavor Start!");
		// Returns every flavor row of the sale, with only the Flavor text encoded.
		String sql = " SELECT SeqNo, SubKind, SubBarcode, FlavorNo, Flavor FROM PDA_SALEFLAVOR " +
		  					"WHERE SaleNo = '" + EscSql(sIn) + "' ";		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sData = sData +  rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + ChineseToUnicode(rs.getString(5)) + ";";
			} 
			WriteLog("GetSaleFlavor Sended!!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("取回特製資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
		return sr;
    }

  //取回 PDA_Combine 資料
    private SocketReturn GetSaleCombine(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetSaleCombine Start!");
		// The inner join with PRODUCT supplies the spec text; Memo1 and the spec are both encoded.
		String sql = 	" SELECT C.SeqNo, C.Kind, C.Barcode, C.Qty, ISNULL(C.Memo1,''), P.Spec " +
						"FROM PDA_COMBINE C JOIN PRODUCT P ON C.Barcode = P.Barcode " +
		  				"WHERE C.SaleNo = '" + EscSql(sIn) + "' ";		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sData = sData +  rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," 
								 + ChineseToUnicode(rs.getString(5)) + "," + ChineseToUnicode(rs.getString(6)) + ";";
			} 
			WriteLog("GetSaleCombine Sended!!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("取回套餐明細資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
		return sr;
    }
    
//取 回 使用者 清單
    private SocketReturn GetUserList() {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetUserList Start!");
		// Returns only users whose Userno is longer than six characters and whose DelFlg is 'N',
		// with the name encoded.
		String sql = 	" SELECT Userno, Name, Userpass "
					+ "FROM UserMain "
					+ " WHERE LEN(Userno) > 6 AND DelFlg = 'N' ";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sData = sData +  rs.getString(1) + "," + ChineseToUnicode(rs.getString(2)) + "," + rs.getString(3) +  ";" ;
			} 
			WriteLog("GetUserList Sended!!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("取回使用者清單資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
		return sr;
    }
	
  //取回 選單顏色
    private SocketReturn GetMenuColor() {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetMenuColor Start!");
		// The caption is trimmed and encoded; the six colour components are sent as the database
		// returns them.
		String sql = 	" SELECT RTRIM(caption), BackR, BackG, BackB, FontR, FontG, FontB "
					+ "FROM PDA_MenuColor ";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sData = sData + ChineseToUnicode(rs.getString(1)) + "," 
							  + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," 
				  			  + rs.getString(5) + "," + rs.getString(6) + "," + rs.getString(7) + ";";
			} 
			WriteLog("GetMenuColor Sended!!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("取回菜單顏色資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
		return sr;
    }
  
    //用 商品條碼 取得 商品名稱
    private SocketReturn GetItemSpec(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		WriteLog("GetItemSpec Start!");
		// When no product matches, the reply is "" with status 1; when several match, the last row
		// wins.
		String sql = 	" SELECT Spec FROM PRODUCT WHERE Barcode = '" + EscSql(sIn) + "' ";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sData = ChineseToUnicode(rs.getString(1));
			} 
			rs.close();
			stmt.close();
			WriteLog("GetItemSpec Sended!!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("取回商品名稱失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
		return sr;
    }
    
    //清除銷單
    private SocketReturn ClearSale(String sIn) {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		// Expects three comma parts: the second is the SaleNo, and the third is the area letter
		// followed by the table number.
		String[] aIn = sIn.split(",");
		if (aIn.length != 3) {
			sr.iStatus = 0;
			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[ClearSale]");
			return sr;
		}
		
		//先抓出是否已有取單OrderID拉
		String sql="";
		// When an open order row is found, bLoaded becomes true and sOrderKind takes its
		// OrderKind, or "NULL" if that is NULL. When no row is found, both keep their current
		// values.
		sql =   " SELECT SaleNo, OrderKind" +
				" FROM PDA_SALEM" +
				" WHERE SaleNo = '" + EscSql(aIn[1])+ "'" +
				" AND Status = 'O'";
		try {
		Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) { //從參數紀錄資料庫取出
				rs.getString(1);
				if (rs.wasNull())  //如果拿出來是null，則設定為false
					bLoaded = false;
				else
					bLoaded = true;
				//orderKind的提取
				sOrderKind = rs.getString(2);
				//ID 是否為Null
				if (rs.wasNull()) {
					sOrderKind = "NULL";
				}
			}
			rs.close();
			stmt.close();
		} catch (SQLException ee) {
			// A failed lookup makes the next AddSaleM count as a new order with a NULL OrderKind.
			bLoaded = false;
			sOrderKind = "NULL";
		}
		//--------------------------------------------------------------
		
		String sWhere = "";
		WriteLog("ClearSale Start!");
		sWhere= " WHERE SaleNo = '" + EscSql(aIn[1]) + "' ";
		// All statements go to the server as one batch in a single executeUpdate: the order is
		// removed from four tables, the table status is set to 'N', and its snapshot rows are
		// deleted.
		sql = " DELETE PDA_SaleM " + sWhere + ";";
		sql = sql + "DELETE PDA_SaleD " + sWhere + ";";
		sql = sql + "DELETE PDA_COMBINE " + sWhere + ";";
		sql = sql + "DELETE PDA_SALEFLAVOR " + sWhere + ";";
		// 解鎖桌次並清除 本地快照資料Table
		sql = sql + "UPDATE TABLESTATUS SET STATUS = 'N' WHERE Area = '"+ EscSql(String.valueOf(aIn[2].charAt(0))) + "' "+ "AND TableNo = '"+ EscSql(aIn[2].substring(1)) +"';";
		sql = sql + "DELETE PLOCALHOT WHERE TableNo = '"+EscSql(aIn[2])+"';";
		try {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			sData = "OK";
			WriteLog("ClearSale Sended!!");
		} catch (SQLException ee) {
			iStatus =0;
			sData = ChineseToUnicode("清除銷單資料失敗，小後台資料庫無法連線!!");
			WriteLog(ee.getMessage());
		}
		sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
		return sr;
    }
    
    //新增到PDA_SaleD_Del,版本
    private SocketReturn AddSaleD_Del(String sRecord) throws UnsupportedEncodingException {
    	SocketReturn sr = new SocketReturn();
		int iStatus=1;	//不正確訊息代號
		String sData="";	//內容資料
		// Each row needs eight fields, and only the last field is decoded from the client's
		// encoding before it is stored.
		String sql_header =" INSERT INTO PDA_SaleD_Del (CashNo, SaleNo, SeqNo, CustNo, Barcode, Qty,  Combine, HotPrintFlag ) VALUES (";
    	String []record = sRecord.split(";");
    	if (!(record.length >= 1)) {
			sr.iStatus = 0;
			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddSaleD_Del]");
			return sr;
		}
    	for (int i=0; i<record.length; i++){
        	String[] colum = record[i].split(",");
        	if (!(colum.length == 8)) {
    			sr.iStatus = 0;
    			sr.sContent = ChineseToUnicode("收到不正確的指令內容。[AddSaleD_Del]");
    			return sr;
    		}
        	String sql = sql_header;
        	for (int j=0;j < colum.length;j++) {
        		if (colum[j].equals("null") || colum[j].equals("NULL") ){
        			sql = sql + colum[j] +",";
        		}
        		else {
    				if (j==colum.length-1)
    					sql = sql + "'"+ EscSql(UnicodeToChinese(colum[j])) +"'," ;//轉譯程中文.
    				else
    					sql = sql + "'"+ EscSql(colum[j]) +"'," ;//其他正常無編碼的
        		}
    		}
        	sql = sql.substring(0, sql.length()-1);
        	sql +=")";
        	WriteLog(sql);
        	try {
        		Statement stmt = conn.createStatement();
        		stmt.executeUpdate(sql);
        		stmt.close();
        		sData = "OK";
				WriteLog("Done!");
        	} catch (SQLException ee) {
        		iStatus =0;
    			sData = ChineseToUnicode("清除銷單資料失敗，小後台資料庫無法連線!!");
    			WriteLog(ee.getMessage());
    		}
        }
    	sr.iStatus = iStatus;
		sr.sContent = sData;
		WriteLog(sData);
    	return sr;
    }

}
