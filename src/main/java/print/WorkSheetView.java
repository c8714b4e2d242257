/*
 * Holds one job's id and page count and keeps each page's drawing commands as JSON text in
 * MainForm.cache under id + "_" + page index, e.g. w8_0 for page 0 of job w8. paintPage replays a
 * page by calling, for each command array, the GraphicsLogic method named by its first element
 * with the graphics and the whole array, e.g. [moveTo,10,10] calls moveTo(g, cmd).
 */
package print;

import java.awt.Graphics2D;
import java.lang.reflect.Method;

import org.json.JSONArray;

import gdi.GraphicsLogic;
import main.MainForm;
import util.FF;

/** 一次打印任务的各页：每页的绘图命令存放在磁盘缓存 MainForm.cache 里 */
public class WorkSheetView {

	String id;

	int pageCount;

	public WorkSheetView(String id, int pageCount) {
		this.id = id;
		this.pageCount = pageCount;
	}

	public int getPageCount() {
		return pageCount;
	}

	String cacheKey(int pageIndex) {
		return id + "_" + pageIndex;
	}

	public void setPageCommandSource(int pageIndex, String cmds) {
		MainForm.cache.put(cacheKey(pageIndex), cmds);
	}

	/** 这一页的命令还没有到时，为 null */
	public String getPageCommandSource(int pageIndex) {
		return MainForm.cache.get(cacheKey(pageIndex));
	}

	/** 按顺序执行这一页的命令，每条命令由 GraphicsLogic 中同名的方法来画 */
	public void paintPage(Graphics2D g, int pageIndex) {
		String source = getPageCommandSource(pageIndex);
		if (source == null) {
			return;
		}
		JSONArray cmds = new JSONArray(source);
		// A new GraphicsLogic for each call, so nothing it holds carries over between pages or
		// repaints.
		GraphicsLogic logic = new GraphicsLogic();
		for (int i = 0; i < cmds.length(); i++) {
			JSONArray cmd = cmds.getJSONArray(i);
			try {
				Method m = GraphicsLogic.class.getMethod(cmd.getString(0),
						Graphics2D.class, JSONArray.class);
				m.invoke(logic, g, cmd);
			} catch (Exception e) {
				FF.log("绘图命令出错：" + cmd + " " + e);
			}
		}
	}
}
