/*
 * Loads a report definition from a file and drives it through setting parameters, injecting data
 * sets, calculating, paging, and exporting to Excel, Word, HTML/MHT or PDF, or opening a print
 * dialog. The constructor reads the license once, loads the report, copies matching global session
 * factories into the caller's context, and then builds the report Context from the data sources
 * found along that context's parent chain. All steps share reportDefine, extCellSet, pageBuilder
 * and context. setParams and setDataSet discard earlier calculation and paging, calc fills
 * extCellSet, and page builds pageBuilder from it. Each export uses the most processed state
 * available, and each public step records its outcome in result.
 */
package com.quatafen.lib.report5.function;

import com.raqsoft.report.control.PrintFrame;
import com.raqsoft.report.dataset.DataSet;
import com.raqsoft.report.dataset.SimpleEsProcDataSetFactory;
import com.raqsoft.report.ide.base.DataSource;
import com.raqsoft.report.ide.base.DataSourceDefine;
import com.raqsoft.report.model.ReportDefine;
import com.raqsoft.report.model.engine.ExtCellSet;
import com.raqsoft.report.model.expression.Expression;
import com.raqsoft.report.model.expression.Variant2;
import com.raqsoft.report.usermodel.BuiltinDataSetConfig;
import com.raqsoft.report.usermodel.Context;
import com.raqsoft.report.usermodel.DataSetConfig;
import com.raqsoft.report.usermodel.DataSetMetaData;
import com.raqsoft.report.usermodel.DataSourceConfig;
import com.raqsoft.report.usermodel.Engine;
import com.raqsoft.report.usermodel.ExportConfig;
import com.raqsoft.report.usermodel.IConnectionFactory;
import com.raqsoft.report.usermodel.INormalCell;
import com.raqsoft.report.usermodel.IReport;
import com.raqsoft.report.usermodel.PageBuilder;
import com.raqsoft.report.usermodel.Param;
import com.raqsoft.report.usermodel.SimpleEsProcDataSetConfig;
import com.raqsoft.report.util.ReportUtils;
import com.raqsoft.report.view.excel.ExcelReport;
import com.raqsoft.report.view.excel2007.Excel2007Report;
import com.raqsoft.report.view.html.HtmlReport;
import com.raqsoft.report.view.html.mht.MhtReportGenerator;
import com.raqsoft.report.view.oxml.word.DocxReport;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.common.DBConfig;
import com.quatafen.common.DBSession;
import com.quatafen.common.Escape;
import com.quatafen.common.IByteMap;
import com.quatafen.common.ISessionFactory;
import com.quatafen.common.Logger;
import com.quatafen.common.PwdUtils;
import com.quatafen.common.RQException;
import com.quatafen.common.Types;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.util.JSONUtil;
import com.view.pdf.PdfReport;

import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class ImReportObject {
	private ReportDefine reportDefine;//报表对象
	private ExtCellSet extCellSet;//报表计算后的对象
	private PageBuilder pageBuilder;//分页计算后的对象
	private Context context;//参数、计算所需的数据集及数据源等环境信息集合
	/**
	 * Copied from the report's data set metadata at load time; doDBSession uses it to pick
	 * factories and setDataSet uses it to check the supplied names. It is null when the report has
	 * no metadata.
	 */
	private DataSetConfig[] dsConfigs;//报表中原有的数据集配置信息
	/**
	 * Holds the outcome of the last step: the path after a load or export, a Boolean after calc or
	 * page, and null after doContextDB or print.
	 */
	private Object result;
	/**
	 * The report's original data set metadata, saved before setDataSet replaces configs with
	 * built-in ones; calc puts it back and clears this field.
	 */
	private DataSetMetaData bakMetaData;
	
	/**
	 * Static, so it is shared by every instance: it is set after a successful license read and
	 * reset by calc, which lets a later construction read the license again unless ExtCellSet
	 * already reports one.
	 */
	public static boolean bLoadConfig = false;
	
	/**
	 * The order matters: setReportFile fills dsConfigs, which doDBSession matches against, and
	 * doContextDB then sees the factories doDBSession just put into ctx.
	 */
	public ImReportObject(com.quatafen.dm.Context ctx, String filename){
		loadEvnConfig();
		setReportFile(filename);
		doDBSession(ctx);
		doContextDB(ctx);
	}
	
	/**
	 * Does nothing when a license is already present. Otherwise it reads the default license,
	 * whose name has the language suffix before ".xml". Any exception is only logged, so
	 * construction goes on without a license.
	 */
	private void loadEvnConfig(){
		try{
			if(ExtCellSet.hasLic())return;
			if (!bLoadConfig) {
				// The thread's context class loader is switched to this class's loader so the
				// license resource is looked up there, and the finally block restores the caller's
				// loader even if the read fails.
				ClassLoader curCL = Thread.currentThread().getContextClassLoader();
				java.lang.ClassLoader cl = getClass().getClassLoader();
				Thread.currentThread().setContextClassLoader(cl);
				String defReportLic = "defaultlicense" + ConfigUtil.getLanguageSuffix() + "." + "xml";
				try {
					ExtCellSet.readLicense(defReportLic);
				} finally {
					Thread.currentThread().setContextClassLoader(curCL);
				}
				// Reached only when readLicense returned normally, so a failed read is retried on
				// the next construction.
				bLoadConfig = true;
			}
		}catch(Exception e){
			Logger.error(e.getMessage());
		}
	}
	
	/**
	 * Copies into ctx each global session factory whose key matches, ignoring case, the data
	 * source name of at least one of the report's data sets. It returns with no change when there
	 * are no global factories or the report has no data set configs.
	 */
	private void doDBSession(com.quatafen.dm.Context ctx){
		Map<String, ISessionFactory> map = Env.getDBSessionFactories();
		if (map == null || dsConfigs == null){
			return;
		}
		
		Set<Entry<String, ISessionFactory>> set = map.entrySet();
		for (Entry<String, ISessionFactory> o : set) {
			for (int n = 0; n < dsConfigs.length; n++) {
				if (o.getKey().equalsIgnoreCase(dsConfigs[n].getDataSourceName())) {
					ctx.setDBSessionFactory(o.getKey(), o.getValue());
					// One match is enough to register the factory, so the inner search stops
					// there.
					break;
				}
			}
		}
	}
	
	/**
	 * Walks from the given context up through its parents. For each session factory it opens a
	 * session, and for each open session it takes the existing session, and from either it reads
	 * the DBConfig to build a DataSource. The three lists are filled in step, so index i refers to
	 * the same source in each. A null context passes nulls to init, which leaves the report with
	 * an empty Context.
	 */
	public void doContextDB(com.quatafen.dm.Context context) {
		ArrayList<String> dsnList = null;
		ArrayList<DataSourceConfig> dscList = null;
		ArrayList<IConnectionFactory> icfList = null;
		if (context != null) {
			dsnList = new ArrayList<String>();
			dscList = new ArrayList<DataSourceConfig>();
			icfList = new ArrayList<IConnectionFactory>();
			do {
				Map<String, ISessionFactory> dbsfMap = context.getDBSessionFactoryMap();
				Map<String, DBSession> dbsMap = context.getDBSessionMap();
				if (dbsfMap != null && !dbsfMap.isEmpty()) {
					Set<Entry<String, ISessionFactory>> dbsfSet = dbsfMap.entrySet();
					for (Entry<String, ISessionFactory> e : dbsfSet) {
						ISessionFactory factory = e.getValue();
						try {
							// A session is opened on every factory only to read its config; any
							// failure aborts the whole call, and with it the constructor, as an
							// RQException.
							DBConfig cfg = (DBConfig) factory.getSession().getInfo();
							int dbType = cfg.getDBType();
							boolean needTranContent = cfg.getNeedTranContent();
							String dbCharset = cfg.getDBCharset();
							String clientCharset = cfg.getClientCharset();
							boolean needTranSentence = cfg.getNeedTranSentence();
							DataSourceConfig dsc = new DataSourceConfig(dbType, needTranContent, dbCharset,
									clientCharset, needTranSentence);
							
							String name = cfg.getName();
							String driver = cfg.getDriver();
							String url = cfg.getUrl();
							String user = cfg.getUser();
							String pwd = cfg.getPassword();
							// The DataSourceDefine receives the PwdUtils.encrypt form of the
							// configured password, not the plain value.
							pwd = PwdUtils.encrypt(pwd);
							boolean useSchema = cfg.isUseSchema();
							boolean caseSentence = cfg.isCaseSentence();
							String extend = cfg.getExtend();
							final byte dsType = 0;
							boolean isAddTilde = cfg.isAddTilde();
							boolean autoCommit = dsc.isAutoCommit();
							DataSourceDefine dsd = new DataSourceDefine(dsc);
							dsd.setName(name);
							dsd.setDriver(driver);
							dsd.setUrl(url);
							dsd.setUser(user);
							dsd.setPassword(pwd);
							dsd.setUseSchema(useSchema);
							dsd.setCaseSentence(caseSentence);
							dsd.setExtend(extend);
							dsd.setDSType(dsType);
							dsd.setIsAddTilde(isAddTilde);
							dsd.setAutoCommit(autoCommit);
							final DataSource ds = new DataSource(dsd);
							// Names taken from factories are added without a duplicate check; only
							// session names are checked below.
							dsnList.add(ds.getName());
							dscList.add(ds);
							icfList.add(ds);
						} catch (Exception ex) {
							throw new RQException("某个数据连接工厂中连接可能已失效!" + ex.getMessage());
						}
					}
				}
				
				if (dbsMap != null && !dbsMap.isEmpty()) {
					Set<Entry<String, DBSession>> dbsSet = dbsMap.entrySet();
					for (Entry<String, DBSession> e : dbsSet) {
						DBSession session = e.getValue();
						DBConfig cfg = (DBConfig) session.getInfo();
						
						int dbType = cfg.getDBType();
						boolean needTranContent = cfg.getNeedTranContent();
						String dbCharset = cfg.getDBCharset();
						String clientCharset = cfg.getClientCharset();
						boolean needTranSentence = cfg.getNeedTranSentence();
						DataSourceConfig dsc = new DataSourceConfig(dbType, needTranContent, dbCharset,
								clientCharset, needTranSentence);
						
						String name = cfg.getName();
						String driver = cfg.getDriver();
						String url = cfg.getUrl();
						String user = cfg.getUser();
						String pwd = cfg.getPassword();
						pwd = PwdUtils.encrypt(pwd);
						boolean useSchema = cfg.isUseSchema();
						boolean caseSentence = cfg.isCaseSentence();
						String extend = cfg.getExtend();
						final byte dsType = 0;
						boolean isAddTilde = cfg.isAddTilde();
						boolean autoCommit = dsc.isAutoCommit();
						DataSourceDefine dsd = new DataSourceDefine(dsc);
						dsd.setName(name);
						dsd.setDriver(driver);
						dsd.setUrl(url);
						dsd.setUser(user);
						dsd.setPassword(pwd);
						dsd.setUseSchema(useSchema);
						dsd.setCaseSentence(caseSentence);
						dsd.setExtend(extend);
						dsd.setDSType(dsType);
						dsd.setIsAddTilde(isAddTilde);
						dsd.setAutoCommit(autoCommit);
						final DataSource ds = new DataSource(dsd);
						// A session name already collected, from any factory or from a session at
						// this or a nearer level, throws. For example, a parent session "db1"
						// fails when a child factory already supplied "db1".
						if (!dsnList.contains(ds.getName())){
							dsnList.add(ds.getName());
							dscList.add(ds);
							icfList.add(ds);
						} else {
							throw new RQException("存在同名的数据源!");
						}
					}
				}
				// Moving to the parent after each level means nearer contexts are collected first.
				context = context.getParent();
			} while(context != null);
		}
		init(dsnList, dscList, icfList);
		
		this.result = null;
	}
	
	/**
	 * Always replaces context with a new Context, so earlier parameters and data sets are dropped.
	 * Null lists leave it empty, and lists of unequal size throw. Each name is registered with the
	 * same DataSource object, both as its config and as its connection factory.
	 */
	private void init(List<String> dsnList, List<DataSourceConfig> dscList, List<IConnectionFactory> icfList) {
		this.context = new Context();
		
		if (dsnList == null || dscList == null || icfList == null) {
			return;
		} else if (dsnList.size() != dscList.size() || dsnList.size() != icfList.size()) {
			throw new RQException("数据源列表中名称与对象不能一一匹配!");
		}
		int sz = dsnList.size();
		for(int i = 0; i < sz; i++){
			String dsn = dsnList.get(i);
			DataSourceConfig dsc = dscList.get(i);
			IConnectionFactory icf = icfList.get(i);
			this.context.setDataSourceConfig(dsn, dsc);
			this.context.setConnectionFactory(dsn, icf);
		}
	}
	
	//读取报表文件
	public void setReportFile(String path){
		// Computed state is cleared before the path is checked, so even a rejected call leaves no
		// stale report behind.
		this.reportDefine = null;
		this.extCellSet = null;
		this.pageBuilder = null;
		// The previous report's data set configs and their backup belong to that report only.
		this.dsConfigs = null;
		this.bakMetaData = null;
		if(path == null || path.trim().length() == 0){
			throw new RQException("错误的报表文件加载路径!");
		}

		IReport report = null;
		InputStream stream = null;
		// ".rpx" is appended when it is missing and the result is resolved against the main
		// directory. For example, "sales" becomes "sales.rpx" under that directory.
		String newPath = ConfigUtil.getPath(Context.getMainDir(), checkTail(path, "rpx"));
		try {			
			stream = new FileInputStream(newPath);

		} catch (FileNotFoundException ex) {
			stream = null;
		}
		// If the resolved file cannot be opened, the original path, without the added extension,
		// is opened through FileObject with the "sp" option.
		if(stream == null){
			stream = new FileObject(path, null, "sp", null).getInputStream();
		}
		try {						
			report = ReportUtils.read(stream);
			stream.close();
		} catch (Exception ex) {
			// On a read failure the stream is closed quietly so that the read error is the one
			// reported.
			try { stream.close(); } catch (Exception e) { }
			throw new RQException("读取报表文件失败!"+ex.getMessage());
		}
		// Any other report type throws, which leaves reportDefine null after the reset above.
		if(report instanceof ReportDefine){
			this.reportDefine = (ReportDefine) report;
			DataSetMetaData dsmd = this.reportDefine.getDataSetMetaData();
			if(dsmd != null){
				int count = dsmd.getDataSetConfigCount();
				this.dsConfigs = new DataSetConfig[count];
				for(int k = 0; k < count; k++){
					this.dsConfigs[k] = dsmd.getDataSetConfig(k);
				}
			}

			this.result = path;
			
		}else{
			throw new RQException("错误的报表对象类型!");
		}
		
		return;
	}
	
	//设置参数
	public void setParams(Sequence paramNames, Sequence paramValues){
		// Calculation and paging are discarded and the old parameter values are cleared before
		// validation, so a call that fails still leaves no earlier values in place.
		this.extCellSet = null;
		this.pageBuilder = null;
		this.context.getParamMap(true).clear();
		
		if(this.reportDefine == null){
			throw new RQException("没有设置可供计算的报表对象!");
		}
		if(paramValues == null || paramValues.length() == 0){
			throw new RQException("设置的参数值个数为零!");
		}
		
		if(this.reportDefine.getParamMetaData() == null){
			throw new RQException("此报表不能设置参数!");
		}
		
		/*
		 * 先确认paramNames中必须存在报表中除内部计算参数(类型1)外所有的参数名
		 */
		if (paramNames == null || paramNames.length() == 0) {
			paramNames = new Sequence();
			int clen = this.reportDefine.getParamMetaData().getParamCount();
			for (int c = 0; c < clen; c++) {
				Param param = this.reportDefine.getParamMetaData().getParam(c);
				if (param != null) {
					byte paramType = param.getParamType();
					if (paramType == 1) {
						continue;
					}
					
					paramNames.add(param.getParamName());
				}
			}
		} else {
			// Otherwise every report parameter other than type 1 must appear among the names, and
			// a null parameter slot throws too. Extra names are allowed, but the name count must
			// still equal the value count.
			int c = 0;
			int clen = this.reportDefine.getParamMetaData().getParamCount();
			while (c < clen) {
				Param param = this.reportDefine.getParamMetaData().getParam(c);
				if (param != null) {
					byte paramType = param.getParamType();
					if (paramType == 1) {
						c++;
						continue;
					}
					
					boolean bFind = false;
					for (int n = 0, nLen = paramNames.length(); n < nLen; n++) {
						// Sequence positions start at 1, so loop index n maps to get(n + 1).
						if (paramNames.get(n + 1).equals(param.getParamName())) {
							bFind = true;
							break;
						}
					}
					if (!bFind) {
						throw new RQException("缺少部分报表对象中的参数名称!");
					}
				} else {
					throw new RQException("缺少部分报表对象中的参数名称!");
				}
				c++;
			}
		}
		
		int nLen = paramNames.length();
		int vLen = paramValues.length();
		if (nLen != vLen) {
			throw new RQException("参数名称个数与参数值个数不一致!");
		}
		
		for (int i = 0; i < vLen; i++) {
			Object objName = paramNames.get(i + 1);
			
			if (!(objName instanceof String)) {
				throw new RQException("参数名称的类型非法!");
			}
			
			String paramName = (String) objName;
			
			Object paramValue = paramValues.get(i+1);
			// A Sequence value is turned into an ArrayList with the same elements in the same
			// order before conversion.
			if (paramValue instanceof Sequence) {
				Sequence seq = (Sequence) paramValue;
				int len = seq.length();
				ArrayList<Object> list = new ArrayList<Object>(len);
				for (int j = 0; j < len; j++) {
					list.add(j, seq.get(j+1));
				}
				paramValue = list;
			}
			
			if (this.reportDefine != null) {
				Param param = this.reportDefine.getParamMetaData().getParam(paramName);
				// Names that the report does not define, or that belong to type-1 parameters, are
				// skipped without error.
				if (param == null || param.getParamType() == 1) {
					continue;
				}
			} else {
				continue;
			}
			
			if (paramValue != null) {
				try {
					// A non-null value is turned into a string and parsed into the parameter's
					// declared data type; null is stored as it is.
					paramValue = Types.getProperData(this.reportDefine.getParamMetaData().getParam(paramName).getDataType(), Variant2.toString(paramValue));
				} catch (Exception ex) {
					throw new RQException("参数类型转换失败!"+ex.getMessage());
				}
			}
			this.context.setParamValue(paramName, paramValue);
		}
		
		/*
		 * 再把原始表达式的内部计算参数计算出结果
		 */
		if (this.reportDefine != null) {
			for (int m = 0, count = this.reportDefine.getParamMetaData().getParamCount(); m < count; m++) {
				Param param = this.reportDefine.getParamMetaData().getParam(m);
				if (param != null && param.getParamType() == 1) {
					final String name = param.getParamName();
					Object objval = new Expression(this.context, param.getValue()).calculate(this.context);
					if (objval != null) {
						try {
							objval = Types.getProperData(param.getDataType(), Variant2.toString(Variant2.getValue(objval)));
						} catch (Exception ex) {
							throw new RQException("参数类型转换失败!"+ex.getMessage());
						}
					}
					this.context.setParamValue(name, objval);
				}
			}
		}		
	}
	
	//设置数据集
	public void setDataSet(Sequence dsNames, Sequence dss){
		// As in setParams, earlier calculation and paging are dropped before the input is checked.
		this.extCellSet = null;
		this.pageBuilder = null;
		
		if(this.reportDefine == null){
			throw new RQException("没有设置可供计算的报表对象!");
		}
		
		if(dss == null || dss.length() == 0){
			throw new RQException("设置的数据集个数为零!");
		}
		if(this.dsConfigs == null || this.dsConfigs.length == 0){
			throw new RQException("此报表对象中并不存在可供设置数据集的数据集配置对象!");
		}
		
		/*
		 * 先确认dsNames中必须存在报表中每个数据集的标识名
		 */
		
		if (dsNames == null || dsNames.length() == 0) {
			dsNames = new Sequence();
			int len = this.dsConfigs.length;
			for (int k = 0; k < len; k++) {
				DataSetConfig dsc = this.dsConfigs[k];
				dsNames.add(dsc.getName());
			}
		} else {
			// Otherwise each data set name in the report must be present among the supplied names;
			// extra names pass, provided the two counts match.
			int k = 0;
			int len = this.dsConfigs.length;
			while(k < len){
				DataSetConfig dsc = this.dsConfigs[k];
				boolean bFind = false;
				for (int j = 0, sz = dsNames.length(); j < sz; j++) {
					if (dsNames.get(j + 1).equals(dsc.getName())) {
						bFind = true;
						break;
					}
				}
				if (!bFind) {
					throw new RQException("传入的数据集名称中缺少报表对象中某个数据集的名称!");
				}
				k++;
			}
		}
		
		int nLen = dsNames.length();
		int dLen = dss.length();
		if(nLen != dLen){
			throw new RQException("数据集名称个数与数据集个数不一致!");
		}
		
		for(int i = 0; i < nLen; i++){
			Object objName = dsNames.get(i+1);
			if(objName == null || !(objName instanceof String)){
				throw new RQException("数据集名称的类型非法!");
			}
			String dsName = (String) objName;
			
			Object objValue = dss.get(i+1);
			DataSet ds = null;
			// A DataSet is used as it is, renamed to the given name. A Sequence is turned into
			// JSON and wrapped in a one-line script, "return json(...)" with the JSON escaped and
			// quoted, which SimpleEsProcDataSetFactory runs to produce a DataSet.
			if(!(objValue != null && objValue instanceof DataSet)){
				if(objValue != null && objValue instanceof Sequence){
					Sequence seqValue = (Sequence) objValue;
					String json = JSONUtil.toJSON(seqValue);
					final String script = "return json( " + Escape.addEscAndQuote(json) + " )";
					SimpleEsProcDataSetConfig dsc = new SimpleEsProcDataSetConfig();
					dsc.setName(dsName);
					dsc.setScript(new String[][]{{script}});
					SimpleEsProcDataSetFactory dsf = new SimpleEsProcDataSetFactory();
					ds = (DataSet) dsf.createDataSetM(this.context, dsc, true, true);
					ds.setDataSetName(dsName);
					
				} else {
					throw new RQException("传入的数据集对象的类型只能是DataSet或Sequence!");
				}
				
			} else {
				ds = (DataSet) objValue;
				ds.setDataSetName(dsName);
			}
			this.context.setDataSet(dsName, ds);
		}
		
		// Each report config whose name was supplied is replaced by a BuiltinDataSetConfig that
		// holds the data set's titles, column types and every value as a string. It keeps the
		// original data source name, cache flag and column titles; other configs stay as they
		// were.
		Map map = this.context.getDataSetMap(true);
		if(!map.isEmpty()){
			DataSetMetaData dsmdPrev = this.reportDefine.getDataSetMetaData();
			// The original metadata is saved only once between calcs, so repeated setDataSet calls
			// still let calc restore the file's own configs rather than an earlier replacement.
			if(this.bakMetaData == null) this.bakMetaData = dsmdPrev;
			DataSetMetaData dsmdNext = new DataSetMetaData();
			
			for(int i = 0; i < dsmdPrev.getDataSetConfigCount(); i++){
				DataSetConfig dsc = dsmdPrev.getDataSetConfig(i);
				String dsName = dsc.getName();
				if(map.containsKey(dsName)){
					DataSet ds = (DataSet) map.get(dsName);
					BuiltinDataSetConfig bdsc = new BuiltinDataSetConfig();
					bdsc.setColNames(ds.getTitles());
					byte[] types = new byte[ds.getColCount()];
					for(int k = 0; k < types.length; k++){
						types[k] = ds.getColInfo(k).getDataType();
					}
					bdsc.setColTypes(types);
					String[][] data = new String[ds.getRowCount()][ds.getColCount()];
					// Rows are read from 1 and columns from 0, so row r goes into data[r - 1].
					for(int r = 1; r <= ds.getRowCount(); r++){
						for(int c = 0; c < ds.getColCount(); c++){
							data[r-1][c] = Variant2.toString(ds.getRowData(r)[c]);
						}
					}
					bdsc.setValues(data);
					bdsc.setName(dsName);
					bdsc.setDataSourceName(dsc.getDataSourceName());
					bdsc.setCacheData(dsc.getCacheData());
					bdsc.setColTitles(dsc.getColTitles());
					dsmdNext.addDataSetConfig(bdsc);
					
				} else {
					dsmdNext.addDataSetConfig(dsc);
				}
			}
			this.reportDefine.setDataSetMetaData(dsmdNext);
			
			// Once the data is in the built-in configs, the context's data set map is emptied, so
			// the injected data reaches the engine only through the report definition.
			map.clear();
		}
	}
	
	//计算
	public void calc(){
		// Result stays false until the end; with no report loaded it still becomes true without
		// calculating anything.
		this.result = Boolean.valueOf(false);
		if(this.reportDefine != null){
			Engine engine = new Engine(this.reportDefine, this.context);
			IReport report = engine.calc();
			// extCellSet changes only when the engine returns an ExtCellSet; setParams and
			// setDataSet have already cleared it.
			if(report instanceof ExtCellSet){
				this.extCellSet = (ExtCellSet) report;
			}

			// Putting the original metadata back right after calculating means a later calc
			// without setDataSet uses the file's data set configs again.
			if(this.bakMetaData != null){
				this.reportDefine.setDataSetMetaData(this.bakMetaData);
				this.bakMetaData = null;
			}
			
			Map map = this.context.getDataSetMap(true);
			map.clear();
		}
		
		this.result = Boolean.valueOf(true);
		bLoadConfig = false;
	}
	
	//分页，报表需计算后才能分页
	public void page(){
		// Paging needs a calculated report; without one, pageBuilder is left as it is and result
		// still becomes true.
		this.result = Boolean.valueOf(false);
		
		if(null != extCellSet){
			// Pages are built from a deep copy, so paging does not change the calculated report
			// that other exports use.
			ExtCellSet copy = (ExtCellSet)extCellSet.deepClone();
			short columns = copy.getPrintSetup().getTableColumnNum();
	    	PageFormat pageFormat = copy.getPrintSetup().getPageFormat();
	    	PageBuilder builder = null;
	    	try {
				builder = new PageBuilder(copy, pageFormat, columns);
			} catch (Throwable ex) {
				throw new RQException("对报表进行分页出现错误!"+ex.getMessage());
			}
			this.pageBuilder = builder;
		}
		this.result = Boolean.valueOf(true);
	}
	
	//导出Excel
	public void exportXls(String path, String opt){
		// The export source is chosen in order: the paged report if there is one, then a copy of
		// the calculated report, and otherwise the uncalculated definition with its cell values
		// filled in. Option "x" writes .xlsx through Excel2007Report; any other option writes .xls
		// through ExcelReport.
		if(path == null || path.trim().length() == 0){
			throw new RQException("错误的Excel文件导出路径");
		}
		if(this.reportDefine == null){
			throw new RQException("没有设置可供导出的报表对象");
		}
		
		FileOutputStream fos = null;

		if(opt != null && opt.equals("x")){
			path = ConfigUtil.getPath(Context.getMainDir(), checkTail(path, "xlsx"));
		} else {
			path = ConfigUtil.getPath(Context.getMainDir(), checkTail(path, "xls"));
		}
		
		try{
			// Missing parent directories are created before the file is opened.
			File tmp = new File(new File(path).getParent());
			if(!tmp.exists()){
				tmp.mkdirs();
			}
			
			try{
				fos = new FileOutputStream(path);
				
			}catch(FileNotFoundException ex){
				throw new RQException("输出Excel文件的路径非法!"+ex.getMessage());
			}			
			
			//实例化对象
			if(opt != null && opt.equals("x")){
				Excel2007Report excel = new Excel2007Report();
				excel.resetExport();
				
				if(this.pageBuilder != null){
					excel.export(this.pageBuilder);
					
					// After a paged export the builder is dropped and rebuilt by page() from the
					// calculated report, so the next export starts from a fresh paging.
					this.pageBuilder = null;
					this.page();
					
				} else {							
					if(this.extCellSet == null){						
						// The uncalculated definition is copied into an ExtCellSet. Only unmerged
						// cells and the top-left cell of each merged area are filled: the cell's
						// own value if it has one, otherwise "=" followed by the expression stored
						// under key 40.
						ExtCellSet ecs = new ExtCellSet((IReport) this.reportDefine.deepClone());

						// 设置单元格的值
						int rc = ecs.getRowCount();
						for (int r = 1; r <= rc; r++) {
							int cc = ecs.getColCount();
							for (int c = 1; c <= cc; c++) {
								INormalCell nc = (INormalCell) this.reportDefine.getCell(r, c);
								if(nc != null && (
										(nc.isMerged() && nc.getMergedArea().getBeginRow() == r && nc.getMergedArea().getBeginCol() == c) 
										|| !nc.isMerged())
								){
									Object val = nc.getValue();
									IByteMap ibm = nc.getExpMap();
									if(val != null){
										ecs.setCellValue(r, c, val);
										
									} else if(ibm != null && ibm.containsKey((byte) 40)){
										ecs.setCellValue(r, c, "=" + ibm.get((byte) 40).toString());
																				
									}
								}
							}
						}
						
						excel.export(ecs);
					} else {
						excel.export((IReport) this.extCellSet.deepClone());
					}
				}

				// Every Excel export uses a 75 display ratio and leaves formulas out.
				excel.setDispRatio(75);
				excel.setFomulaExported(false);
				excel.saveTo(fos);
				
			} else {
				ExcelReport excel = new ExcelReport();
				excel.resetExport();
				
				if(this.pageBuilder != null){
					excel.export(this.pageBuilder);
					
					// Same rebuild as in the .xlsx branch.
					this.pageBuilder = null;
					this.page();
					
				} else {
					if(this.extCellSet == null){						
						// Same value filling as in the .xlsx branch.
						ExtCellSet ecs = new ExtCellSet((IReport) this.reportDefine.deepClone());

						// 设置单元格的值
						int rc = ecs.getRowCount();
						for (int r = 1; r <= rc; r++) {
							int cc = ecs.getColCount();
							for (int c = 1; c <= cc; c++) {
								INormalCell nc = (INormalCell) this.reportDefine.getCell(r, c);
								if(nc != null && (
										(nc.isMerged() && nc.getMergedArea().getBeginRow() == r && nc.getMergedArea().getBeginCol() == c) 
										|| !nc.isMerged())
								){
									Object val = nc.getValue();
									IByteMap ibm = nc.getExpMap();
									if(val != null){
										ecs.setCellValue(r, c, val);
										
									} else if(ibm != null && ibm.containsKey((byte) 40)){
										ecs.setCellValue(r, c, "=" + ibm.get((byte) 40).toString());
										
									}
								}
							}
						}
						
						excel.export(ecs);
						
					} else {
						excel.export((IReport) this.extCellSet.deepClone());
					}
				}

				excel.setDispRatio(75);
				excel.setFomulaExported(false);	
				excel.saveTo(fos);
			}
			
			//向外刷出数据
			try{
				fos.flush();
				
			}catch(IOException ex){
				throw new RQException("将缓存内容刷入存储设备失败!"+ex.getMessage());
			}
		} finally {
			//关闭文件输出流
			if(fos != null){
				try{
					fos.close();
					
				}catch(IOException ex){
					throw new RQException("关闭文件输出流失败!"+ex.getMessage());
				}
			}
		}
		
		// The result is the full resolved path, including the appended extension.
		this.result = path;
		
		return;
	}

	/**
	 * Always writes .docx through DocxReport, using a copy of the calculated report or, if there
	 * is none, the definition filled in the same way as in exportXls; paging is not used here.
	 */
	public void exportDoc(String path, String opt){
			if(path == null || path.trim().length() == 0){
				throw new RQException("错误的Word文件导出路径");
			}
			if(this.reportDefine == null){
				throw new RQException("没有设置可供导出的报表对象");
			}
			
			FileOutputStream fos = null;

			path = ConfigUtil.getPath(Context.getMainDir(), checkTail(path, "docx"));
			
			try{
				File tmp = new File(new File(path).getParent());
				if(!tmp.exists()){
					tmp.mkdirs();
				}
				
				try{
					fos = new FileOutputStream(path);
					
				}catch(FileNotFoundException ex){
					throw new RQException("输出Word文件的路径非法!"+ex.getMessage());
				}			
				
				//实例化对象
				DocxReport word2007 = new DocxReport(fos);
				
				if(this.extCellSet == null){						
					// Same value filling as in exportXls: own value first, otherwise "=" and the
					// key-40 expression, for unmerged cells and top-left merged cells.
					ExtCellSet ecs = new ExtCellSet((IReport) this.reportDefine.deepClone());

					// 设置单元格的值
					int rc = ecs.getRowCount();
					for (int r = 1; r <= rc; r++) {
						int cc = ecs.getColCount();
						for (int c = 1; c <= cc; c++) {
							INormalCell nc = (INormalCell) this.reportDefine.getCell(r, c);
							if(nc != null && (
									(nc.isMerged() && nc.getMergedArea().getBeginRow() == r && nc.getMergedArea().getBeginCol() == c) 
									|| !nc.isMerged())
							){
								Object val = nc.getValue();
								IByteMap ibm = nc.getExpMap();
								if(val != null){
									ecs.setCellValue(r, c, val);
									
								} else if(ibm != null && ibm.containsKey((byte) 40)){
									ecs.setCellValue(r, c, "=" + ibm.get((byte) 40).toString());
									
								}
							}
						}
					}
					
					try{
						word2007.export(ecs);
						
					}catch(Throwable ex){
						throw new RQException("向Word文件导入无计算的报表对象失败!"+ex.getMessage());
					}
				} else {
					try{
						word2007.export((IReport) this.extCellSet.deepClone());
						
					}catch(Throwable ex){
						throw new RQException("向Word文件导入计算后的报表对象失败!"+ex.getMessage());
					}
				}

				try{
					// save writes the document into fos, which is then flushed and closed in the
					// finally block.
					word2007.save();
					
				}catch(Exception ex){
					throw new RQException("保存Word文件失败!"+ex.getMessage());
				}
				
				//向外刷出数据
				try{
					fos.flush();
					
				}catch(IOException ex){
					throw new RQException("将缓存内容刷入存储设备失败!"+ex.getMessage());
				}
			} finally {
				//关闭文件输出流
				if(fos != null){
					try{
						fos.close();
						
					}catch(IOException ex){
						throw new RQException("关闭文件输出流失败!"+ex.getMessage());
					}
				}
			}
			
			this.result = path;
			
			return;
	  }

	//导出HTML
	public void exportHtml(String path, String opt){
		// Option "x" writes an MHT archive; any other option writes plain HTML; both are encoded
		// in GBK.
		if(path == null || path.trim().length() == 0){
			throw new RQException("错误的Excel文件导出路径!");
		}
		if(this.reportDefine == null){
			throw new RQException("没有设置可供导出的报表对象!");
		}
		
		OutputStream os = null;
		OutputStreamWriter osw = null;
		
		MimeMessage mm = null;
		HtmlReport html = null;
		String htmlStr = null;

		if(opt != null && opt.equals("x")){
			path = ConfigUtil.getPath(Context.getMainDir(), checkTail(path, "mht"));
		} else {
			path = ConfigUtil.getPath(Context.getMainDir(), checkTail(path, "html"));
		}
		
		try{
			File tmp = new File(new File(path).getParent());
			if(!tmp.exists()){
				tmp.mkdirs();
			}
			
			try{
				os = new FileOutputStream(path);
				
			}catch(FileNotFoundException ex){
				throw new RQException("输出HTML文件的路径非法!"+ex.getMessage());
			}
			
			try{
				if(this.extCellSet == null){
					// Unlike the Excel and Word paths, the copied definition keeps its own cell
					// values, and only cells with a key-40 expression get "=" plus that expression
					// as their value.
					IReport copy = (IReport) this.reportDefine.deepClone();
					int rc = copy.getRowCount();
					for(int r = 1; r <= rc; r++){
						int cc = copy.getColCount();
						for(int c = 1; c <= cc; c++){
							INormalCell inc = (INormalCell) copy.getCell(r, c);
							if(inc != null && (
								(inc.isMerged() && inc.getMergedArea().getBeginRow() == r && inc.getMergedArea().getBeginCol() == c) ||
									!inc.isMerged()
							)){
								final IByteMap ibm = inc.getExpMap();
								if(ibm != null && ibm.containsKey((byte) 40)){
									inc.setValue("=" + ibm.get((byte) 40).toString());
								}
							}
						}
					}
					html = new HtmlReport(copy, path, "", null);
				} else{
					html = new HtmlReport((IReport) this.extCellSet.deepClone(), path, "", null);
				}
				// The HTML is generated at scale 1.
				html.setScale(1f);
			}catch(Exception ex){
				throw new RQException("创建HTML报表对象失败!"+ex.getMessage());
			}	
			
			try{
				htmlStr = html.generateHtml();
				
			}catch(Exception ex){
				throw new RQException("生成HTML报表内容失败! " + ex.getMessage());
			}
			
			if(opt != null && opt.equals("x")){
				// The previous context loader is restored after the write, whether or not it succeeds.
				ClassLoader curLoader = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				try{
					MhtReportGenerator gen = new MhtReportGenerator();
					mm = gen.getMimeMessage("file:///"+path.replace('\\','/'), htmlStr, "GBK");
					mm.writeTo(os);
					
				}catch (IOException ex){
					throw new RQException("向MHT文件写入数据失败!"+ex.getMessage());
					
				}catch (MessagingException ex){
					throw new RQException("向MHT文件写入数据失败!"+ex.getMessage());
					
				}finally{
					Thread.currentThread().setContextClassLoader(curLoader);
				}
				
			} else {
				try{
					osw = new OutputStreamWriter(os, "GBK");
					
				}catch(UnsupportedEncodingException ex){
					throw new RQException("系统缺少对GBK编码的支持!"+ex.getMessage());
				}
				
				try{
					osw.write(htmlStr);
					
				}catch(Exception ex){
					throw new RQException("向HTML文件写入数据失败!"+ex.getMessage());
				}
				
				try{
					osw.flush();
					
				}catch(IOException ex){
					throw new RQException("将缓存内容刷入存储设备失败!"+ex.getMessage());
				}
			}
		} finally{
			// The writer is closed before the raw stream it wraps.
			if(osw != null){
				try{
					osw.close();
					
				}catch(IOException ex){
					throw new RQException("关闭文件输出流写入器失败!"+ex.getMessage());
				}
			}

			if(os != null){
				try{
					os.close();
					
				}catch(IOException ex){
					throw new RQException("关闭文件输出流失败!"+ex.getMessage());
				}
			}
		}
		
		this.result = path;
		
		return;
	}

	//导出PDF
	public void exportPdf(String path, String opt){
		// The thread's context class loader is switched for the whole PDF export and restored in
		// the finally block. Option "p" exports a freshly rebuilt paging; otherwise a copy of the
		// calculated report is exported, or the definition with expression text filled in as in
		// exportHtml.
		if(path == null || path.trim().length() == 0){
			throw new RQException("错误的Excel文件导出路径!");
		}
		if(this.reportDefine == null){
			throw new RQException("没有设置可供导出的报表对象!");
		}
		
		path = ConfigUtil.getPath(Context.getMainDir(), checkTail(path, "pdf"));
		
		FileOutputStream fos = null;
		PdfReport pdf = null;
		
		ClassLoader curLoader = null;
		try{
			curLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			
			File tmp = new File(new File(path).getParent());
			if(!tmp.exists()){
				tmp.mkdirs();
			}
			
			try{
				fos = new FileOutputStream(path);
				
			}catch(FileNotFoundException ex){
				throw new RQException("输出PDF文件的路径非法!"+ex.getMessage());
			}			

			try{
				pdf = new PdfReport(fos);
				
			}catch(Exception ex){
				throw new RQException("创建PDF报表对象失败!"+ex.getMessage());
			}
			
			pdf.setAnamorphic(false);
			pdf.resetExport();
			
			// contains is used rather than equals, so any option string that includes "p" selects
			// the paged export.
			if(opt != null && opt.contains("p")){
				try{
					this.pageBuilder = null;
					this.page();
					
					// This copy is used only to read the ExportConfig; the content exported is the
					// rebuilt pageBuilder.
					final ExtCellSet copy = (ExtCellSet) this.extCellSet.deepClone();
					
					ExportConfig cfg = copy.getExportConfig();
					// Content is exported only when the report carries an ExportConfig, which also
					// supplies the PDF privilege; without one, save runs with nothing exported
					// into pdf.
					if(cfg != null){
						pdf.setPrivilege(cfg.getPDFPrivilege());
						pdf.setExportConfig(cfg);
						pdf.export(this.pageBuilder);
					}

				}catch(Exception ex){
					throw new RQException("导出已分页的PDF文件失败!"+ex.getMessage());
				}
			} else {
				try{
					if(this.extCellSet == null){
						IReport copy = (IReport) this.reportDefine.deepClone();
						int rc = copy.getRowCount();
						for(int r = 1; r <= rc; r++){
							int cc = copy.getColCount();
							for(int c = 1; c <= cc; c++){
								INormalCell inc = (INormalCell) copy.getCell(r, c);
								if(inc != null && (
									(inc.isMerged() && inc.getMergedArea().getBeginRow() == r && inc.getMergedArea().getBeginCol() == c) ||
										!inc.isMerged()
								)){
									final IByteMap ibm = inc.getExpMap();
									if(ibm != null && ibm.containsKey((byte) 40)){
										inc.setValue("=" + ibm.get((byte) 40).toString());
									}
								}
							}
						}
						ExportConfig cfg = copy.getExportConfig();
						if(cfg != null){
							pdf.setPrivilege(cfg.getPDFPrivilege());
							pdf.setExportConfig(cfg);
							pdf.export(copy);
						}
					} else {
						final ExtCellSet copy = (ExtCellSet) this.extCellSet.deepClone();
						ExportConfig cfg = copy.getExportConfig();
						if(cfg != null){
							pdf.setPrivilege(cfg.getPDFPrivilege());
							pdf.setExportConfig(cfg);
							pdf.export(copy);
						}

					}
				}catch(Throwable ex){
					throw new RQException("导出未分页的PDF文件失败!"+ex.getMessage());
				}
			}
			pdf.save();
			
			//向外刷出数据
			try{
				fos.flush();
				
			}catch(IOException ex){
				throw new RQException("将缓存内容刷入存储设备失败!"+ex.getMessage());
			}
		} finally{
			// The loader is restored before the stream is closed, so a close failure does not
			// leave this class's loader on the thread.
			if(curLoader != null){
				Thread.currentThread().setContextClassLoader(curLoader);
				curLoader = null;
			}
			
			if(fos != null){
				try{
					fos.close();
					
				}catch(IOException ex){
					throw new RQException("关闭文件输出流失败!"+ex.getMessage());
				}
			}
		}
		
		this.result = path;
		
		return;
	}
	
	//打印
	public void print(final String printer){
		// Shows a print dialog for the named printer, using a copy of the calculated report or, if
		// there is none, an uncalculated copy of the definition; the result is set to null.
		if(this.reportDefine == null){
			throw new RQException("没有设置可供打印的报表对象!");
		}
		
		IReport report = null;
		if(this.extCellSet != null){
			report = (IReport) this.extCellSet.deepClone();
		} else {
			report = (IReport) this.reportDefine.deepClone();
		}
		PrintFrame frame = null;
		try{
			frame = new PrintFrame(report, null); 
			frame.setPrinterName(printer);
			frame.setVisible(true);
			
		}catch(Throwable ex){
			throw new RQException("创建报表打印对话框失败!"+ex.getMessage());
		}
		
		this.result = null;
		
		return;
	}
	
	/**
	 * Adds a leading dot to the extension when it is missing and appends it unless the path
	 * already ends with it; the match is case-sensitive. For example, ("a.xls", "xlsx") gives
	 * "a.xls.xlsx" and ("R.RPX", "rpx") gives "R.RPX.rpx".
	 */
	private String checkTail(String path, String tail){
		if(!tail.startsWith(".")){
			tail = "." + tail;
		}
		if(!path.endsWith(tail)){
			path = path + tail;
		}
		
		return path;
	}
	
	public Object getResult(){
		return this.result;
	}
	
	/**
	 * <p>
	 * 路径是否为绝对路径还是相对路径.
	 * </p>
	 */
	public static boolean isAbsolutePath(String path) {
		// Treats a path as absolute when it starts with "/" or contains ":" after the first
		// character. For example, "C:\x" and "/x" are absolute, while "data/x" and ":x" are not.
		if (path.startsWith("/") || (path.indexOf(":") > 0)) {
			return true;
		} else {
			return false;
		}
	}
}
