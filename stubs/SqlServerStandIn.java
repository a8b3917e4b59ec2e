// SQL Server 替身 (stand-in)，不是 Microsoft SQL Server: 只供本機執行及測試。
// 在 127.0.0.1 的指定 Port 上說 jTDS 1.3.1 用到的那部分 TDS 7.1 (登入、SQL 批次、結果、錯誤)，
// 接受任何帳號，每個批次交給記憶體中的 H2 資料庫 (MSSQLServer 模式) 執行，真正的工作由 H2 完成。
// 用法: java SqlServerStandIn Port [SQL檔 ...]   啟動時依序執行 SQL 檔 (先 schema，再資料檔)
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandIn extends Thread {
	
	private static final byte[] COLLATION = {0x04, 0x04, 0x10, 0x00, 0x00}; //Chinese_Taiwan (LCID 1028)，不分大小寫
	private static final int PACKETSIZE = 4096; //回應封包大小
	private static final Pattern IFNOTEXISTS = Pattern.compile("(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(([^()]*)\\)(.*)$");
	private ServerSocket server = null;
	private List<Socket> lClients = new CopyOnWriteArrayList<Socket>(); //連線中的 client
	Connection conn = null; //H2 連線 (所有 client 共用，關閉後資料庫即消失)
	
	public SqlServerStandIn(int iPort, String... aFiles) throws IOException, SQLException {
		// The sys.sysobjects view built next lists only base tables, each as xtype 'U', while SQL
		// Server's sysobjects also lists views, procedures and other objects.
		conn = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE");
		//sys.sysobjects: 使用者資料表清單 (xtype = 'U')
		conn.createStatement().execute("CREATE SCHEMA sys; CREATE VIEW sys.sysobjects AS SELECT TABLE_NAME AS name, 'U' AS xtype "
				+ "FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'");
		for (String sFile : aFiles) {
			Run(new String(Files.readAllBytes(Paths.get(sFile)), StandardCharsets.UTF_8)).close();
		}
		server = new ServerSocket(iPort, 50, InetAddress.getLoopbackAddress());
	}
	
	public static void main(String[] args) throws Exception {
		new SqlServerStandIn(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).start();
		System.out.println("SQL Server stand-in listening on 127.0.0.1:" + args[0]);
	}
	
	//接受 client 連線，每個 client 一個執行緒
	public void run() {
		try {
			while (true) {
				Socket client = server.accept();
				lClients.add(client);
				new Thread(() -> Serve(client)).start();
			}
		} catch (IOException e) {
			//已關閉
		}
	}
	
	//停止: 關閉監聽及所有 client 連線，記憶體中的資料庫隨之消失
	public void Close() throws IOException, SQLException {
		server.close();
		for (Socket client : lClients) {
			client.close();
		}
		conn.close();
	}
	
	//服務一個 client: 每次讀入一個請求 (可跨多個封包)，回應一個結果
	private void Serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			byte[] head = new byte[8];
			while (true) {
				ByteArrayOutputStream req = new ByteArrayOutputStream();
				do {
					in.readFully(head);
					byte[] body = new byte[((head[2] & 0xFF) << 8 | (head[3] & 0xFF)) - 8];
					in.readFully(body);
					req.write(body);
				} while ((head[1] & 1) == 0);
				ByteArrayOutputStream res = new ByteArrayOutputStream();
				if (head[0] == 0x10) { //LOGIN7
					Login(res);
				}
				else { //SQL 批次 (UCS-2LE)
					// Every packet type other than LOGIN7, RPC and attention included, is read
					// here as SQL text, while SQL Server handles those types on their own.
					Batch(new String(req.toByteArray(), StandardCharsets.UTF_16LE), res);
				}
				Send(out, res.toByteArray());
			}
		} catch (IOException e) {
			//client 斷線
		} finally {
			lClients.remove(client);
		}
	}
	
	//登入回應: 定序 (省去 jTDS 查詢字元集)、LOGINACK、DONE
	private void Login(ByteArrayOutputStream o) {
		String sName = "SQL Server stand-in";
		o.write(0xE3); //ENVCHANGE 7: SQL 定序
		Short(o, 8);
		o.write(7);
		o.write(5);
		o.write(COLLATION, 0, 5);
		o.write(0);
		o.write(0xAD); //LOGINACK
		Short(o, 10 + sName.length() * 2);
		o.write(1);
		o.write(new byte[] {7, 1, 0, 0}, 0, 4); //TDS 7.1
		o.write(sName.length());
		Text(o, sName);
		o.write(new byte[] {8, 0, 0, 0}, 0, 4);
		Done(o, 0, 0);
	}
	
	//執行一個批次，結果以 COLMETADATA/ROW/DONE 回應 (欄位一律以 NVARCHAR 傳送)，失敗以 ERROR/DONE 回應
	private synchronized void Batch(String sql, ByteArrayOutputStream o) {
		// Batch is synchronized, so batches from all clients run one at a time on one shared H2
		// connection, unlike SQL Server, which keeps a separate session for each login.
		try (Statement stmt = Run(sql)) {
			ResultSet rs = stmt.getResultSet();
			if (rs == null) {
				Done(o, 0x10, Math.max(stmt.getUpdateCount(), 0));
				return;
			}
			ResultSetMetaData md = rs.getMetaData();
			int iCols = md.getColumnCount();
			o.write(0x81);
			Short(o, iCols);
			for (int i = 1; i <= iCols; i++) {
				String sName = md.getColumnLabel(i);
				sName = sName.substring(0, Math.min(sName.length(), 128));
				Short(o, 0); //UserType
				Short(o, 1); //可為 NULL
				o.write(0xE7); //NVARCHAR(4000)
				Short(o, 8000);
				o.write(COLLATION, 0, 5);
				o.write(sName.length());
				Text(o, sName);
			}
			int iRows = 0;
			while (rs.next()) {
				o.write(0xD1);
				for (int i = 1; i <= iCols; i++) {
					String sValue = rs.getString(i);
					Short(o, sValue == null ? 0xFFFF : sValue.length() * 2);
					Text(o, sValue == null ? "" : sValue);
				}
				iRows++;
			}
			Done(o, 0x10, iRows);
		} catch (SQLException e) {
			String sMsg = String.valueOf(e.getMessage());
			sMsg = sMsg.substring(0, Math.min(sMsg.length(), 2000));
			o.write(0xAA); //ERROR
			Short(o, 12 + sMsg.length() * 2);
			// The error number is H2's own vendor code and the severity is always 16, not the
			// number and severity SQL Server would report for the same failure.
			Int(o, e.getErrorCode());
			o.write(1);
			o.write(16); //嚴重性
			Short(o, sMsg.length());
			Text(o, sMsg);
			o.write(0);
			o.write(0);
			Short(o, 1);
			Done(o, 0x02, 0);
		}
	}
	
	//在 H2 上執行 (IF NOT EXISTS (查詢) 敘述: 查無資料才執行敘述)
	Statement Run(String sql) throws SQLException {
		sql = ToH2(sql);
		Statement stmt = conn.createStatement();
		Matcher m = IFNOTEXISTS.matcher(sql);
		if (m.matches()) {
			try (Statement stmtIf = conn.createStatement(); ResultSet rs = stmtIf.executeQuery(m.group(1))) {
				if (rs.next()) {
					return stmt;
				}
			}
			sql = m.group(2);
		}
		stmt.execute(sql);
		return stmt;
	}
	
	//把 RH_Server 及 jTDS 登入後送來、而 H2 沒有的 T-SQL 轉成 H2 的寫法
	static String ToH2(String sql) {
		return sql.replace("@@MAX_PRECISION", "38")
			.replaceAll("(?im)^\\s*SET\\s+(TRANSACTION\\s+ISOLATION\\s+LEVEL|IMPLICIT_TRANSACTIONS|QUOTED_IDENTIFIER|TEXTSIZE)\\s.*$", "")
			.replaceAll("(?i)CONVERT\\s*\\(([^,]+),([^,]+),\\s*111\\s*\\)", "CAST(FORMATDATETIME($2, 'yyyy/MM/dd') AS $1)")
			.replaceAll("(?i)CONVERT\\s*\\(([^,]+),([^,]+),\\s*112\\s*\\)", "CAST(FORMATDATETIME($2, 'yyyyMMdd') AS $1)")
			.replaceAll("(?i)CONVERT\\s*\\(([^,]+),([^,]+),\\s*120\\s*\\)", "CAST(FORMATDATETIME($2, 'yyyy-MM-dd HH:mm:ss') AS $1)")
			.replaceAll("(?i)\\[(varchar|datetime)\\]", "$1")
			.replaceAll("(?i)PRIMARY\\s+KEY\\s+CLUSTERED", "PRIMARY KEY")
			.replaceAll("(?i)\\)\\s*WITH\\s*\\([^)]*\\)", ")")
			.replaceAll("(?i)\\s*ON\\s+\\[PRIMARY\\]", "");
	}
	
	//切成不超過 PACKETSIZE 的回應封包 (type 4) 送出
	private void Send(OutputStream out, byte[] data) throws IOException {
		int iPos = 0;
		do {
			int iLen = Math.min(PACKETSIZE - 8, data.length - iPos);
			boolean bLast = iPos + iLen == data.length;
			out.write(new byte[] {4, (byte) (bLast ? 1 : 0), (byte) ((iLen + 8) >> 8), (byte) (iLen + 8), 0, 0, 1, 0});
			out.write(data, iPos, iLen);
			iPos += iLen;
		} while (iPos < data.length);
		out.flush();
	}
	
	private void Done(ByteArrayOutputStream o, int iStatus, int iCount) {
		o.write(0xFD);
		Short(o, iStatus);
		Short(o, 0);
		Int(o, iCount);
	}
	
	private void Short(ByteArrayOutputStream o, int i) {
		o.write(i);
		o.write(i >> 8);
	}
	
	private void Int(ByteArrayOutputStream o, int i) {
		Short(o, i);
		Short(o, i >> 16);
	}
	
	private void Text(ByteArrayOutputStream o, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
		o.write(b, 0, b.length);
	}
}
