/*
 * Appends each uncaught exception to RH_Server_Error.txt under the given directory as a bracketed
 * timestamp and thread-name line followed by the stack trace. If that file cannot be opened, the
 * trace goes to standard error instead.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

//未攔截例外處理: 把時間、執行緒及堆疊記錄到工作目錄下的 RH_Server_Error.txt
//(檔名不以 ver_ 開頭也不是 .log，啟動時的清檔迴圈不會誤刪或誤解析)
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private String sPath = ""; //錯誤記錄檔路徑
	
	public CustomExceptionHandler(String sDir) {
		sPath = sDir + File.separator + "RH_Server_Error.txt";
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The true flag opens in append mode, so records from earlier failures stay in the file.
		try (PrintWriter pw = new PrintWriter(new FileWriter(sPath, true))) {
			pw.println("[" + sdf.format(new Date()) + "] Thread : " + t.getName());
			e.printStackTrace(pw);
		} catch (IOException ee) {
			e.printStackTrace();
		}
	}
}
