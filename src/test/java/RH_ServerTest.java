/*
 * End-to-end tests that start SqlServerStandIn with the schema and seed rows, launch RH_Server as
 * a separate JVM in a temporary directory, and talk to it over sockets. Each message is one Base64
 * line holding Command:Data, and each reply decodes to status;content. Start runs once before
 * every test: it seeds the tables, plants an old log and an old version file for StartUp to check,
 * starts the server and polls it until it answers. All tests share that one server and database,
 * so each uses its own sale numbers and tables. Query reads the database directly to check writes
 * that no reply shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

//各指令端對端測試: RH_Server 以自己的行程執行 (工作目錄中有自己的 RH_Server.ini)，資料庫為 stubs/ 的 SQL Server 替身
public class RH_ServerTest {
	
	private static final String SCHEMA = "src/main/sql/schema.sql";
	/**
	 * Shared by all tests; Insert and Query reach its H2 connection directly rather than going
	 * through TDS.
	 */
	private static SqlServerStandIn db;
	private static Process server;
	private static File dir; //RH_Server 的工作目錄
	private static int iPort; //RH_Server 的 Port
	
	@BeforeClass
	public static void Start() throws Exception {
		int iDBPort = FreePort();
		db = new SqlServerStandIn(iDBPort, SCHEMA);
		db.start();
		Insert("INSERT INTO TableStatus VALUES (?,?,?,?,?,?)", "001", "A", "12", 4, "E", "N");
		Insert("INSERT INTO TableStatus VALUES (?,?,?,?,?,?)", "002", "A", "13", 2, "E", "N");
		// The GetTableMap test expects only 001 and 002 back, so this row, differing by its last
		// column Y, must stay out of that reply.
		Insert("INSERT INTO TableStatus VALUES (?,?,?,?,?,?)", "003", "B", "1", 2, "E", "Y");
		Insert("INSERT INTO PDA_MMENU VALUES (?,?,?)", "20250101", 1, "舊");
		Insert("INSERT INTO PDA_MMENU VALUES (?,?,?)", "20260101", 1, "主菜");
		// GetMMenu:0 is expected to return only the 20260101 row, so the older and the
		// future-dated rows check that both are left out.
		Insert("INSERT INTO PDA_MMENU VALUES (?,?,?)", "20991231", 1, "未來");
		Insert("INSERT INTO Product VALUES (?,?,?,?,?,?)", "P1", "牛排", "2026/01/01", "2099/12/31", "N", "N");
		Insert("INSERT INTO Product VALUES (?,?,?,?,?,?)", "SET1", "套餐", "2026/01/01", "2099/12/31", "Y", "N");
		Insert("INSERT INTO Product VALUES (?,?,?,?,?,?)", "OLD", "下架", "2020/01/01", "2020/12/31", "N", "N");
		Insert("INSERT INTO PDA_DMENU VALUES (?,?,?,?,?,?)", "20260101", 1, 1, "牛排", "P1", "N");
		// Item 2 points at product OLD, whose dates ended in 2020; GetDMenu:0 is expected to
		// return item 1 only.
		Insert("INSERT INTO PDA_DMENU VALUES (?,?,?,?,?,?)", "20260101", 1, 2, "下架", "OLD", "N");
		// This timestamp drives BomCheckAndGetBom: it comes back as 20261201103000 in GetBom, and
		// BomCheck with that same value is expected to give 0.
		Insert("INSERT INTO Bom VALUES (?,?,?,?,?)", "SET1", "P1", "1", 0, "2026-12-01 10:30:00");
		Insert("INSERT INTO FLAVOR VALUES (?,?,?,?,?)", "P1", "少辣", "F1", "2026-12-01", "2026-12-02");
		Insert("INSERT INTO UserMain VALUES (?,?,?,?)", "1234567", "王小明", "pw", "N");
		// The user with the short id 123 is expected to be missing from GetUserList, which returns
		// only 1234567.
		Insert("INSERT INTO UserMain VALUES (?,?,?,?)", "123", "短", "pw", "N");
		Insert("INSERT INTO PDA_MenuColor VALUES (?,?,?,?,?,?,?)", "主菜", 1, 2, 3, 4, 5, 6);
		iPort = FreePort();
		dir = Files.createTempDirectory("RH_Server").toFile();
		new File(dir, "log").mkdir();
		// A log named for 2020 and an old version file are planted so StartUp can check that
		// startup deletes both.
		new File(dir, "log" + File.separator + "202001010000.log").createNewFile();
		new File(dir, "ver_2017_01_01").createNewFile();
		server = StartServer(dir, iDBPort, iPort);
		// The new JVM needs time to open its port, so no test may run before ServerCheck answers.
		WaitServer(iPort);
	}
	
	@AfterClass
	public static void Stop() throws Exception {
		server.destroy();
		db.Close();
	}
	
	//啟動: 讀 INI (密碼不記錄)、寫 LOG 及版本檔、刪除 30 天前的 LOG 及舊版本檔
	@Test
	public void StartUp() throws Exception {
		// Exactly one file must remain: the planted 2020 log is gone and the server has written
		// its own.
		File[] aLogs = new File(dir, "log").listFiles();
		assertEquals(1, aLogs.length);
		// StartServer writes DBPass=secret to the INI, so the log must show the masked form and
		// never the plain value.
		assertTrue(Read(aLogs[0]).contains("DBPass=****"));
		assertFalse(Read(aLogs[0]).contains("secret"));
		assertTrue(new File(dir, "ver_2018_06_05").exists());
		assertFalse(new File(dir, "ver_2017_01_01").exists());
	}
	
	//資料庫連不上: 試 2 次後以對話框告知並結束 (無顯示器時對話框的例外記在 RH_Server_Error.txt)
	@Test
	public void StartWithoutDatabase() throws Exception {
		File dir2 = Files.createTempDirectory("RH_Server").toFile();
		// Nothing listens on the first free port, so every database connection fails; the second
		// port is never queried.
		Process server2 = StartServer(dir2, FreePort(), FreePort());
		// waitFor returns true only if the process ends within 60 seconds, which shows the server
		// quit on its own.
		assertTrue(server2.waitFor(60, TimeUnit.SECONDS));
		assertTrue(Read(new File(dir2, "log").listFiles()[0]).contains("超過2次嘗試都無法連上資料庫"));
		assertTrue(Read(new File(dir2, "RH_Server_Error.txt")).contains("HeadlessException"));
	}
	
	@Test
	public void ServerCheck() throws Exception {
		assertEquals("1;OK", Send(iPort, "ServerCheck"));
	}
	
	@Test
	public void GetTableMap() throws Exception {
		// The regex strips a one-character last field from each row, so a row such as
		// "002,A,13,2,L;" becomes "002,A,13,2;" and the result holds whatever status other tests
		// left.
		assertEquals("1;001,A,12,4;002,A,13,2;", Send(iPort, "GetTableMap").replaceAll(",.;", ";"));
	}
	
	@Test
	public void UpdateTableAndGetTableStatus() throws Exception {
		assertEquals("1;OK", Send(iPort, "UpdateTable:A,13,L"));
		assertEquals("1;L", Send(iPort, "GetTableStatus:A13"));
		// The two-field form is expected to put table 002 back to E, which the next assertion
		// checks after removing row 001 whatever its status.
		assertEquals("1;OK", Send(iPort, "UpdateTable:A,13"));
		assertEquals("1;002,E;", Send(iPort, "GetTableStatus").replaceAll("001,.;", ""));
	}
	
	@Test
	public void GetMMenuAndGetDMenu() throws Exception {
		assertEquals("1;20260101,1," + U("主菜") + ";", Send(iPort, "GetMMenu:0"));
		assertEquals("1;20260101,1,1," + U("牛排") + ",P1,N," + U("牛排") + ";", Send(iPort, "GetDMenu:0"));
		// Asking with the version date already held is expected to give None rather than the rows
		// again.
		assertEquals("1;None", Send(iPort, "GetMMenu:20260101"));
		assertEquals("1;None", Send(iPort, "GetDMenu:20260101"));
		assertEquals("0;" + U("收到不正確的指令內容。[GetMMenu]"), Send(iPort, "GetMMenu:"));
		assertEquals("0;" + U("收到不正確的指令內容。[GetDMenu]"), Send(iPort, "GetDMenu:"));
	}
	
	@Test
	public void BomCheckAndGetBom() throws Exception {
		assertEquals("1;1", Send(iPort, "BomCheck:0"));
		// Passing 0 reports that BOM data exists after that point (1); passing the row's own
		// timestamp reports nothing newer (0).
		assertEquals("1;0", Send(iPort, "BomCheck:20261201103000"));
		assertEquals("1;20261201103000,SET1,P1,1,0," + U("牛排") + ",N;", Send(iPort, "GetBom:0"));
	}
	
	@Test
	public void GetFlavor() throws Exception {
		assertEquals("1;P1," + U("少辣") + ",F1,20261201,20261202,N;", Send(iPort, "GetFlavor:20261201"));
		// The flavor row's dates are 2026-12-01 and 2026-12-02, and the date is sent as yyyyMMdd;
		// the second date is expected to give no rows.
		assertEquals("1;", Send(iPort, "GetFlavor:20261202"));
	}
	
	@Test
	public void AddSaleMThenGetSaleM() throws Exception {
		assertEquals("1;OK", Send(iPort, "AddSaleM:01,S100,1200,U1," + U("內用") + ",W1,4," + U("散客") + ",O"));
		assertEquals("1;01,S100,1200,U1," + U("內用") + ",W1,4," + U("散客") + ";", Send(iPort, "GetSaleM:S100"));
		assertEquals("新單;", Query("SELECT State FROM PDA_LOGS WHERE SaleNo = ?", "S100"));
		// Text fields sent as the word null are expected to come back empty, e.g. "U1,,W1,4,;".
		assertEquals("1;OK", Send(iPort, "AddSaleM:01,S110,1200,U1,null,W1,4,null,O"));
		assertEquals("1;01,S110,1200,U1,,W1,4,;", Send(iPort, "GetSaleM:S110"));
	}
	
	@Test
	public void AddSaleDThenGetSaleDAndGetSaleDPrint() throws Exception {
		// The first line's flavor field is a single space and is expected back as an empty field
		// ("C1,,").
		assertEquals("1;OK", Send(iPort, "AddSaleD:01,S200,1,P1,2,N,N,C1, ,N;01,S200,2,SET1,1,Y,Y,C1," + U("少辣") + ",N"));
		assertEquals("1;1,P1,2,N,N,C1,," + U("牛排") + ",N;2,SET1,1,Y,Y,C1," + U("少辣") + "," + U("套餐") + ",N;", Send(iPort, "GetSaleD:S200"));
		assertEquals("1;N", Send(iPort, "GetSaleDPrint:01,S200,1"));
		assertEquals("1;Y", Send(iPort, "GetSaleDPrint:01,S200,2"));
	}
	
	@Test
	public void AddFlavorThenGetSaleFlavor() throws Exception {
		assertEquals("1;OK", Send(iPort, "AddFlavor:01,S210,1,K,P1,F1," + U("少辣")));
		assertEquals("1;1,K,P1,F1," + U("少辣") + ";", Send(iPort, "GetSaleFlavor:S210"));
	}
	
	@Test
	public void AddCombineThenGetSaleCombine() throws Exception {
		assertEquals("1;OK", Send(iPort, "AddCombine:01,S220,2,1,P1,1," + U("加麵")));
		assertEquals("1;2,1,P1,1," + U("加麵") + "," + U("牛排") + ";", Send(iPort, "GetSaleCombine:S220"));
	}
	
	@Test
	public void AddSaleD_DelOneRecord() throws Exception {
		// The last field is sent through U like other text fields, and the stored row is expected
		// to hold a plain Y.
		assertEquals("1;OK", Send(iPort, "AddSaleD_Del:01,S230,1,C1,P1,2,N," + U("Y")));
		assertEquals("1,P1,2,Y;", Query("SELECT SeqNo, Barcode, Qty, HotPrintFlag FROM PDA_SaleD_Del WHERE SaleNo = ?", "S230"));
	}
	
	//清除開啟中的訂單: 刪單、桌次釋放、快照刪除，之後再開單記為取單
	@Test
	public void AddLocalHotThenClearSale() throws Exception {
		assertEquals("1;OK", Send(iPort, "AddSaleM:01,S300,1300,U1," + U("內用") + ",W1,2," + U("散客") + ",O"));
		assertEquals("1;OK", Send(iPort, "AddLocalHot:A12," + U("散客") + ",1300,A12"));
		assertEquals("散客;", Query("SELECT CustKind FROM PLocalHot WHERE TableNo = ?", "A12"));
		assertEquals("1;OK", Send(iPort, "ClearSale:01,S300,A12"));
		assertEquals("1;", Send(iPort, "GetSaleM:S300"));
		assertEquals("1;N", Send(iPort, "GetTableStatus:A12"));
		assertEquals("", Query("SELECT TableNo FROM PLocalHot WHERE TableNo = ?", "A12"));
		assertEquals("1;OK", Send(iPort, "AddSaleM:01,S300,1310,U1," + U("內用") + ",W1,2," + U("散客") + ",O"));
		// ORDER BY SaleTime puts the first opening (新單) before the reopening (取單).
		assertEquals("新單;取單;", Query("SELECT State FROM PDA_LOGS WHERE SaleNo = ? ORDER BY SaleTime", "S300"));
	}
	
	@Test
	public void GetItemSpec() throws Exception {
		assertEquals("1;" + U("牛排"), Send(iPort, "GetItemSpec:P1"));
	}
	
	@Test
	public void GetUserList() throws Exception {
		assertEquals("1;1234567," + U("王小明") + ",pw;", Send(iPort, "GetUserList"));
	}
	
	@Test
	public void GetMenuColor() throws Exception {
		assertEquals("1;" + U("主菜") + ",1,2,3,4,5,6;", Send(iPort, "GetMenuColor"));
	}
	
	//欄位數不對及來客數太大都拒絕，且不寫入
	@Test
	public void RefusedInputs() throws Exception {
		// Only eight fields where AddSaleM takes nine, as the final assertion of this test shows
		// by counting.
		assertEquals("0;" + U("收到不正確的指令內容。[AddSaleM]"), Send(iPort, "AddSaleM:01,S400,1200,U1,,W1,4,O"));
		assertEquals("0;" + U("收到不正確的指令內容。[UpdateTable]"), Send(iPort, "UpdateTable:A"));
		assertEquals("0;" + U("收到不正確的指令內容。[ClearSale]"), Send(iPort, "ClearSale:01,S400"));
		assertEquals("0;" + U("收到不正確的指令內容。[GetSaleDPrint]"), Send(iPort, "GetSaleDPrint:01,S400"));
		assertEquals("0;" + U("收到不正確的指令內容。[AddSaleD_Del]"), Send(iPort, "AddSaleD_Del:01,S400,1,C1,P1,2,N"));
		assertEquals("0;" + U("來客數數字輸入太大，請勿大於六位數。"), Send(iPort, "AddSaleM:01,S400,1200,U1,,W1,12345,,O"));
		// An empty result shows none of the refused S400 commands wrote a sale row.
		assertEquals("", Query("SELECT SaleNo FROM PDA_SaleM WHERE SaleNo = ?", "S400"));
	}
	
	//資料庫中斷時回應連線失敗，恢復後下一個指令即可正常執行
	@Test
	public void DatabaseLostAndRegained() throws Exception {
		int iDBPort = FreePort();
		int iPort2 = FreePort();
		// A separate database and server keep the outage away from the shared ones other tests
		// use.
		SqlServerStandIn db2 = new SqlServerStandIn(iDBPort, SCHEMA);
		db2.start();
		Process server2 = StartServer(Files.createTempDirectory("RH_Server").toFile(), iDBPort, iPort2);
		WaitServer(iPort2);
		try {
			db2.Close();
			assertEquals("0;" + U("後台資料庫連線失敗!"), Send(iPort2, "GetTableMap"));
			// The new SqlServerStandIn on the same port starts from the schema alone, so
			// GetTableMap is expected to answer "1;" with no rows.
			db2 = new SqlServerStandIn(iDBPort, SCHEMA);
			db2.start();
			assertEquals("1;", Send(iPort2, "GetTableMap"));
		} finally {
			server2.destroy();
			db2.Close();
		}
	}
	
	private static String U(String s) {
		// Builds expected text with RH_Server's own conversion, so expectations match whatever
		// encoding it applies.
		return new RH_Server().ChineseToUnicode(s);
	}
	
	private static int FreePort() throws IOException {
		// Binding port 0 lets the OS pick a free port; the socket is closed on return so the
		// caller can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
	
	private static void Insert(String sql, Object... aValues) throws SQLException {
		try (PreparedStatement ps = db.conn.prepareStatement(sql)) {
			for (int i = 0; i < aValues.length; i++) {
				// JDBC parameters are 1-based, hence i + 1.
				ps.setObject(i + 1, aValues[i]);
			}
			ps.executeUpdate();
		}
	}
	
	//查詢結果以通訊協定的格式 (欄位以 , 分隔，每筆以 ; 結尾) 傳回
	private static String Query(String sql, String sValue) throws SQLException {
		String sData = "";
		try (PreparedStatement ps = db.conn.prepareStatement(sql)) {
			ps.setString(1, sValue);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Concatenation turns a NULL column into the text null; two rows of one column
					// give "a;b;", and no rows give "".
					sData = sData + (i > 1 ? "," : "") + rs.getString(i);
				}
				sData = sData + ";";
			}
		}
		return sData;
	}
	
	private static String Read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
	
	//在工作目錄 dir 以自己的 RH_Server.ini 啟動 RH_Server
	private static Process StartServer(File dir, int iDBPort, int iServerPort) throws Exception {
		Files.write(new File(dir, "RH_Server.ini").toPath(), ("DBIP=127.0.0.1\nDBPort=" + iDBPort
				+ "\nDBName=RH\nDBUser=sa\nDBPass=secret\nServerPort=" + iServerPort + "\n").getBytes());
		// Uses the test JVM's java binary and class path; headless mode makes dialogs throw, and
		// all output goes to console.txt in dir.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "RH_Server").directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "console.txt")).start();
	}
	
	//等到 ServerCheck 有回應
	private static void WaitServer(int iServerPort) throws Exception {
		// Up to 101 attempts 200 ms apart, about 20 seconds, then the last IOException is
		// rethrown; a wrong reply fails at once because only IOException is retried.
		for (int i = 0; ; i++) {
			try {
				assertEquals("1;OK", Send(iServerPort, "ServerCheck"));
				return;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}
	
	//送出一個指令 (Base64 的 Command:Data)，傳回解碼後的回應 status;content
	private static String Send(int iServerPort, String sMsg) throws IOException {
		try (Socket s = new Socket("127.0.0.1", iServerPort)) {
			// A 30-second read timeout turns a server that never replies into an IOException
			// rather than a hang.
			s.setSoTimeout(30000);
			s.getOutputStream().write((Base64.getEncoder().encodeToString(sMsg.getBytes(StandardCharsets.UTF_8)) + "\n").getBytes());
			// Only the first line is read; if the server closes without sending one, readLine
			// gives null and decoding throws.
			String sLine = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			return new String(Base64.getDecoder().decode(sLine), StandardCharsets.UTF_8);
		}
	}
}
