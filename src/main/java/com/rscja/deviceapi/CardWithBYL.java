/*
 * Reads the balance of a contactless transit card and deducts fares from it through DeviceAPI
 * calls, then turns each fixed-offset byte response into string arrays. getInstance creates a
 * single shared object that holds the ISO14443A reader, the PSAM module and the RFID
 * configuration. init brings up the reader and then the PSAM and sets the UART before any card
 * call. Consume converts the time and amount to hex, sends them to CardConsume, maps error
 * statuses through getMessage, and builds a display card number with reverse and doGetCheckCode.
 * File logging shares log_path and logfilePath: writeLog sets the path that Consume passes to the
 * device, and deleteFile prunes old log files.
 */
package com.rscja.deviceapi;

import android.os.Environment;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CardWithBYL extends Device{
	private String TAG=StringUtility.TAG+"CardWithBYL";
	private boolean DEBUG = StringUtility.DEBUG;
	private boolean isLog = false;//是否打印日志
	String log_path = "/storage/sdcard0/byllog/";
	String logfilePath = "";
	/*
	 * 读取ISO14443A卡的UID
	 */
	public RFIDWithISO14443A mRFID;
	/*
	 * 读取PSAM卡相关的操作
	 */
	private PSAM mPSAM;
	/**
	 * Supplies the device name, UART and baud rate that init hands to setBYLUart.
	 */
	private  DeviceConfiguration config;
	/**
	 * Private so that instances come only from getInstance; a ConfigurationException from the
	 * builder leaves no instance behind.
	 */
	private CardWithBYL() throws ConfigurationException {
		this.mRFID = RFIDWithISO14443A.getInstance_2();
		this.mPSAM = PSAM.getInstance();
		config = DeviceConfiguration.builderRFIDConfiguration();
	}
	private static CardWithBYL	single = null;
	/**
	 * The first successful call creates the instance and every later call returns the same one; if
	 * construction throws, single stays null and the next call tries again.
	 */
	public static synchronized CardWithBYL getInstance() throws ConfigurationException {
		if (single == null) {
			synchronized (CardWithBYL.class) {
				if (single == null) {
					single = new CardWithBYL();
				}
			}
		}
		return single;
	}
	@Override
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}
	/**
	 * 模块初始化<br>
	 * @return 返回模块初始化状态
	 */
	@SuppressWarnings("static-access")
	public synchronized boolean init(){
		Log.i(TAG,"init()  ------mRFID.init()");
		// The PSAM is initialised only if the ISO14443A reader came up, so a false result can come
		// from either step.
		boolean result = mRFID.init();
		if(result){
			result = mPSAM.init();
			Log.i(TAG,"init()  ------mPSAM.init()");
		}
		// Runs whether or not the two init steps succeeded.
		DeviceAPI.getInstance().setBYLUart(config.getDeviceName(), config.getUart(), config.getBaudrate());
		return result;
	}
	/**
	 * 释放模块
	 * @return 返回释放状态
	 */
	@SuppressWarnings("static-access")
	public synchronized boolean free(){
		mRFID.free();
		// The reader's free result is ignored; only the PSAM result is returned.
		boolean result = mPSAM.free();
		return result;
	}
	
	/**
	 * 读卡余额
	 * @return 返回一个字符串数组，失败时为null：<br>
	 * 索引0：余额(单位：元)<br>
	 * 索引1：购买时间<br>
	 * 索引2：过期时间<br>
	 */
	public String[] getBalance(){
		// Response layout: byte 0 is the status, byte 1 is not read here, bytes 2-5 hold the
		// balance in cents, 6-9 the purchase time and 10-13 the expiry time.
		byte[] result = getDeviceAPI().CardBalance();
		if(result == null || result.length == 0){
			return null;
		}else{
			if(result[0]!= 0){
					Log.e(TAG, "init() err:"+result[0]);
					return null;
			}else{
				byte[] balance = Arrays.copyOfRange(result, 2, (2+4));
				byte[] purchasetime = Arrays.copyOfRange(result, 6, 10);
				byte[] expiryTime = Arrays.copyOfRange(result, 10, 14);
				String[] data = new String[3];
				long value=StringUtility.byteArrayTolong(balance);
				DecimalFormat fnum   = new DecimalFormat("##0.00"); 
				// The balance is in cents: 1234 gives "12.34", and 5 gives "0.05" because the
				// pattern keeps one integer digit.
				data[0]= fnum.format(value/100.0f);
				data[1]= StringUtility.bytes2HexString(purchasetime, purchasetime.length);
				data[2]= StringUtility.bytes2HexString(expiryTime, expiryTime.length);
				return data;
			}
		}
		
	}
	/**
	 * 扣款
	 * @param money 扣款金额(单位：元)<br>
	 * @return 无返回数据时为null；失败时为只含一个错误描述的数组；成功时返回一个字符串数组：
	 * <p>索引0：交易时间<br>
	 * <p>索引1：POS机号<br>
	 * <p>索引2：PSAM卡号<br>
	 * <p>索引3：用户卡号<br>
	 * <p>索引4：cpu<br>
	 * <p>索引5：city<br>
	 * <p>索引6：扣款前余额(单位：元)<br>
	 * <p>索引7：扣款额(单位：元)<br>
	 * <p>索引8：交易类型<br>
	 * <p>索引9：TAC码<br>
	 * <p>索引10：行业标记<br>
	 * <p>索引11：卡片标记<br>
	 * <p>索引12：卡有效期<br>
	 * <p>索引13：芯片类型<br>
	 * <p>索引14：交易标识<br>
	 * <p>索引15：卡版本信息<br>
	 * <p>索引16：卡号("U"+校验码+卡号)<br>
	 * <p>索引17：返回码(0或1)<br>
	 */
	public String[] Consume(float money){
		Log.i(TAG, "Consume1111111111111111111111111111111111");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Fourteen decimal digits in yyyyMMddHHmmss order, later passed to hexString2Bytes as hex
		// text.
		String time = sdf.format(new Date());
		// Converts yuan to cents by truncation, then writes them as eight hex digits: 1.5 becomes
		// 150, which is "00000096".
		int cents=(int) (money*100);
		String hexMoney = String.format("%08x", cents);
		byte[] bTime = new byte[8];
		for(int i=0;i<8;i++)
			bTime[i]=Byte.parseByte(time.substring(i, i+1));
		
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Runs before the device call because writeLog sets logfilePath, which CardConsume
		// receives together with the isLog flag.
		writeLog("\r\n"+date);
		Log.i(TAG, "Consume222222222222222222222222");
		writeApiLog();
		byte[] result = getDeviceAPI().CardConsume(StringUtility.hexString2Bytes(time),
				StringUtility.hexString2Chars(hexMoney),logfilePath,(isLog?1:0));
		if(result == null || result.length == 0){
			return null;
		}else{
			// Status 0 and status 1 both lead to a parsed record; any other value is a signed
			// error byte that getMessage turns into text.
			if(result[0]!= 0 && result[0] != 1){
				String[] returnMsg = new String[1];
				returnMsg[0] = getMessage(result[0]);//返回错误消息
				return returnMsg;
			}
			for(int i=0;i<result.length;i++){
			  Log.i(TAG, "Consume() result["+i+"] = "+StringUtility.byte2HexString(result[i]));
			}
			// Fixed layout from offset 2: time (7 bytes), POS number, PSAM number, card serial,
			// two code fields, old balance, amount, and the single-byte and multi-byte flags up to
			// offset 57; copyOfRange pads a short response with zeros.
			byte[] payTime = Arrays.copyOfRange(result, 2, (2+7));
			byte[] machineNo = Arrays.copyOfRange(result, 9, 9+6);//POS机机号：6字节
			byte[] psamNo = Arrays.copyOfRange(result, 15, 15+4);//psam卡号：4字节
			byte[] cardNo = Arrays.copyOfRange(result, 19, 19+8);//卡序列号：8字节
			
			// Reads the last 4 serial bytes as an unsigned number: 00 01 E2 40 gives 123456,
			// reverse pads it to "0000123456" and returns [56,34,12,0,0], and the loop produces
			// "5634120000".
			byte[] cpuSN = Arrays.copyOfRange(cardNo, cardNo.length-4, cardNo.length);
			long resultNo = Long.parseLong(StringUtility.bytes2HexString(cpuSN), 16);
			String cardNumber = resultNo+"";
			int[] ints = reverse(cardNumber);
			cardNumber = "";
			for(int i=0;i<ints.length;i++){
				cardNumber+=String.format("%02d", ints[i]);
			}
			
			byte[] cityCode = Arrays.copyOfRange(result, 27, 27+2);
			byte[] cityCode2 = Arrays.copyOfRange(result, 29, 29+2);
			byte[] oldMoney = Arrays.copyOfRange(result, 31, 31+4);
			byte[] consumeMoney = Arrays.copyOfRange(result, 35, 35+4);
			
			byte[] type = Arrays.copyOfRange(result, 39, 39+1);//交易类型：1字节
			byte[] TAC = Arrays.copyOfRange(result, 40, 40+4);//TAC钱包交易验证码：4
			byte[] industryFlag = Arrays.copyOfRange(result, 44, 44+2);//行业标志：2字节
			byte[] cardFlag = Arrays.copyOfRange(result, 46, 46+1);//卡片标识
			byte[] valid_date = Arrays.copyOfRange(result, 47, 47+8);//卡有效期：8字节
			byte[] chipType = Arrays.copyOfRange(result, 55, 55+1);//芯片类型：1字节
			byte[] flag = Arrays.copyOfRange(result, 56, 56+1);//交易标识：1字节
			byte[] cardVersion = Arrays.copyOfRange(result, 57, 57+1);//卡版本信息：1字节
			
			// Only status 0 writes the detailed record to the log; status 1 is returned without
			// it.
			if(result[0] == 0){
				Log.i(TAG, "CardWithBYL.java开始记录日志......");
				StringBuilder sb = new StringBuilder();//文件内容字符串
				sb.append("\r\nCardWithBYL.java------>");
				sb.append("\r\nTime:"+StringUtility.bytes2HexString(payTime, payTime.length));
				sb.append("\r\npos:"+StringUtility.bytes2HexString(machineNo));
				sb.append("\r\npsam:"+StringUtility.bytes2HexString(psamNo));
				sb.append("\r\ncard:"+StringUtility.bytes2HexString(cardNo));
				sb.append("\r\ncpu:"+StringUtility.bytes2HexString(cityCode));
				sb.append("\r\ncity:"+StringUtility.bytes2HexString(cityCode2));
				sb.append("\r\nold:"+StringUtility.byteArrayTolong(oldMoney)/100f);
				sb.append("\r\nconsume:"+StringUtility.byteArrayTolong(consumeMoney)/100f);
				sb.append("\r\ntype:"+StringUtility.bytes2HexString(type));
				sb.append("\r\ntac:"+StringUtility.bytes2HexString(TAC));
				sb.append("\r\nhy:"+StringUtility.bytes2HexString(industryFlag));
				sb.append("\r\ncardflag:"+StringUtility.bytes2HexString(cardFlag));
				sb.append("\r\nvalid_date:"+StringUtility.bytes2HexString(valid_date));
				sb.append("\r\nchiptype:"+StringUtility.bytes2HexString(chipType));
				sb.append("\r\ndealflag:"+StringUtility.bytes2HexString(flag));
				sb.append("\r\ncardversion:"+StringUtility.bytes2HexString(cardVersion));
				sb.append("\r\nstrId:"+"U"+doGetCheckCode(cardNumber)+cardNumber);
				sb.append("\r\n---------------------------------");
				writeLog(sb.toString());
			}
			// The order must match the Javadoc indexes; index 17 holds the raw status, 0 or 1.
			int i=0;
			String[] fields=new String[18];
			fields[i++]= StringUtility.bytes2HexString(payTime, payTime.length);
			fields[i++]= StringUtility.bytes2HexString(machineNo);
			fields[i++]= StringUtility.bytes2HexString(psamNo);
			fields[i++]= StringUtility.bytes2HexString(cardNo);
			fields[i++]= StringUtility.bytes2HexString(cityCode);
			fields[i++]= StringUtility.bytes2HexString(cityCode2);
			// Cents become yuan as a float string, so 1234 gives "12.34".
			fields[i++]=StringUtility.byteArrayTolong(oldMoney)/100f+"";
			fields[i++]=StringUtility.byteArrayTolong(consumeMoney)/100f+"";
			fields[i++]= StringUtility.bytes2HexString(type);
			fields[i++]= StringUtility.bytes2HexString(TAC);
			fields[i++]= StringUtility.bytes2HexString(industryFlag);
			fields[i++]=StringUtility.bytes2HexString(cardFlag);
			fields[i++]=StringUtility.bytes2HexString(valid_date);
			fields[i++]=StringUtility.bytes2HexString(chipType);
			fields[i++]=StringUtility.bytes2HexString(flag);
			fields[i++]=StringUtility.bytes2HexString(cardVersion);
			// With "5634120000" the check code is 6, so this field is "U65634120000".
			fields[i++]="U"+doGetCheckCode(cardNumber)+cardNumber;
			fields[i++]=result[0]+"";
			return fields;
		}
	}
	/**
	 * Reads 7 bytes from offset 2 but converts only the first 6, giving 12 hex characters; a
	 * non-zero status logs the code and returns null.
	 */
	public String getPsamCardID(){
		byte[] result = getDeviceAPI().getPsamId();
		String datas = null;
		if(result == null || result.length == 0){
			return null;
		}else{
			if(result[0]!= 0){
					Log.e(TAG, "getPsamCardID() err:"+result[0]);
					
			}else{
				byte[] psamNo = Arrays.copyOfRange(result, 2, (2+7));
				datas=StringUtility.bytes2HexString(psamNo, psamNo.length-1);
			}
		}
		return datas;
	}
	public void cleanFaultCard(){
		// Clears state on the device side through CleanVar; it takes no input and returns nothing.
		getDeviceAPI().CleanVar();
	}
	
	//左补0到10位后，按两位一组倒序拆成整数数组
	private int[] reverse(String str){
		if(str==null || str.length()==0)
			return null;
		// A 4-byte unsigned value has at most 10 digits, so padding to 10 always gives five pairs;
		// the pairs are stored in reverse order.
		int len = 10-str.length();
		for(int i=len;i>0;i--)
			str = "0"+str;
		len = str.length()/2;
		int[] ints = new int[len];
		for(int i=0;i<len;i++){
			ints[ints.length-1-i] = Integer.parseInt(str.substring(i*2, i*2+2), 10);
			Log.i(TAG, "reverse() ints["+(ints.length-1-i)+"] = "+ints[ints.length-1-i]);
		}
		return ints;
	}
	
	/**
	 * Expects at least 10 digits because the loop reads indexes 0-9; text shorter than 8
	 * characters returns null.
	 */
	private String doGetCheckCode(String strID){//获取校验码
		int len = strID.length();
		int sum=0;
		if(len>=8){
			int[] digits = new int[len];
			for(int i=0;i<len;i++){
				digits[i] = Integer.parseInt(strID.substring(i, i+1),10);
			}
			int temp=0;
			for(int i=0;i<10;i++){
				// Digits at odd indexes are doubled and their decimal digits added, so 6 becomes
				// 12 and adds 1+2=3; digits at even indexes are added as they are.
				if(i%2!=0){//奇数位乘2后各位相加
					temp = digits[i]*2;
					if(temp>=10){
						sum+=temp/10;sum+=temp%10;
					}else{
						sum+=temp;
					}
				}else{
					sum+=digits[i];
				}
			}

			// The code is whatever brings the sum to the next multiple of 10: a sum of 24 gives 6,
			// a sum of 30 gives 0, and a sum of 3 takes the else branch and gives 7.
			if(sum>10){
				sum=(sum%10);sum=10-sum;sum=sum%10;
			}else{
				sum=10-sum;
			}
			
		}else{//不满8位
			return null;
		}
		return String.valueOf(sum);
	}
	/**
	 * 获取错误信息描述
	 * @param errcode 错误码
	 * @return 错误信息
	 */
	public String getMessage(int errcode){
		String message = "";
		// The codes are signed values of the status byte; the hex comments show the same byte
		// unsigned.
		switch (errcode){
			case -70://0xba
			case -50://0xce
				message = "余额不足";
				break;
			case -7://0xf9
			case -3://0xfd
			case -5://0xfb
			case -45://0xd3
			case -31://0xe1
			case -80://0xb0
			case -84://0xac
			case -33://0xdf
				message = "请重新刷卡";
				break;
			case -62://0xc2
			case -61://0xc3
				message = "扣款失败，再刷一次";
				break;
			case -63://0xc1
			case -65://0xbf
				message = "扣款失败，联系公共交通卡客服";
				break;
			case -214:
			case -213:
			case -212:
			case -211:
			case -55://0xc9
				message = "不在有效期";
				break;
			case -66://0xbe
				message = "请重刷故障卡";
				break;
			case -34://0xde
			case -72://0xb8
			case -71://0xb9
				message = "无效卡";
				break;
			default:
				message = "扣款失败";
		}
		// The code is appended to the text, so -70 gives "余额不足(-70)".
		return message+"("+errcode+")";
	}
    
	public String cardConsumeConfirm(String time,String dealnum,String cardnum){
		Log.i(TAG, "dealnum="+dealnum);
		Log.i(TAG, "cardnum="+cardnum);
		Log.i(TAG, "time="+time);
		Log.i(TAG, "new dealnum="+dealnum);
		
		// Precondition: dealnum must yield at least 2 chars and cardnum at least 8, or the logging
		// loops below throw.
		byte[] ctime = StringUtility.hexString2Bytes(time);
		char[] dealnum2 = StringUtility.hexString2Chars(dealnum);
		char[] cardnum2 = StringUtility.hexString2Chars(cardnum);
     
		for(int i=0;i<ctime.length;i++){
			Log.i(TAG, "ctime["+i+"]="+ctime[i]);
		}
		for(int i=0;i<2;i++){
			Log.i(TAG, "dealnum2["+i+"]="+(int)dealnum2[i]);
		}
		
		for(int i=0;i<8;i++){
			Log.i(TAG, "cardnum2["+i+"]="+(int)cardnum2[i]);
		}
		if(DEBUG)
			Log.i(TAG, "cardConsumeConfirm");
		byte[] result = getDeviceAPI().CardConsumeConfirm(ctime, dealnum2, cardnum2);
		if(result == null || result.length == 0){
			return null;
		}
		// On success byte 1 is the data length and the data starts at byte 2: {0,3,a,b,c} returns
		// the hex of a, b and c; any other status returns it in parentheses, such as "(-5)".
		if(result[0]==0){
			byte[] data=new byte[result[1]];
			for(int k=0;k<result[1];k++){
				data[k]=result[k+2];
			}
			return StringUtility.bytes2HexString(data);}
		return  "("+result[0]+")";
	}
	//前4位十六进制数加1，返回2字节的十六进制字符串
	private String getNewData(String time){
		int id=0;
		String strHigh = time.substring(0, 2);  
        String strLow = time.substring(2, 4);  
        int nHigh = Integer.parseInt(strHigh, 16);  
        int nLow = Integer.parseInt(strLow, 16); 
        // Reads the first four hex digits as a 16-bit number and adds one: "0A1F" gives 2592,
        // which is "0A20"; "FFFF" gives 65536, which the masks wrap to "0000".
        id = nHigh*256+nLow+1;
	    byte [] byte_src = new byte[2];
	    byte_src[0]=(byte) ((0xff00 & id) >> 8);
	    byte_src[1]=(byte) (0x00ff & id);
		return bytesToHexString(byte_src, byte_src.length);
	  }
	/**
	 * Converts the first len bytes to uppercase hex: {0x0A, (byte)0xFF} gives "0AFF"; an exception
	 * is printed and the hex built so far is returned.
	 */
	public static String bytesToHexString(byte[] src, int len) {
		String hex="";
		try{
			for(int i=0;i<len;i++){
				hex+=byte2HexString(src[i]);
			}
        }catch (Exception e){
        	e.printStackTrace();
        } 
        return hex;
	}
	public static String byte2HexString(byte src){
		String stmp = "";
		// Masking with 0xff stops sign extension, so byte -1 becomes 255 and then "FF" instead of
		// "ffffffff".
		int tmp = 0x00ff & src;  
		try{
			stmp = Integer.toHexString(tmp);  
			if(stmp.length()==1)
				stmp = "0"+stmp;
        	
        	return stmp.toUpperCase();
        }catch (Exception e){
        	e.printStackTrace();
        	return "";
        } 
	}
	
	//日志开关，当前不生效
	public void setLog(boolean bOpen){
	}
    /**
     * Returns at once unless isLog is set; otherwise appends a timestamped separator line to
     * api_log.txt in external storage.
     */
    private void writeApiLog(){
    	if(!isLog)
    		return;
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		String times = sdf.format(new Date());
	    		String path = Environment.getExternalStorageDirectory()+ File.separator +"api_log.txt";
				FileOutputStream outStream   = null;
				
				File file = new File(path);
				if (!file.exists()) {  
		          try {  
		        	  file.createNewFile();  
		        	  Runtime runtime = Runtime.getRuntime();  
		        	  // Makes the new file readable and writable by every user; failures while
		        	  // creating the file are ignored and the write below is still attempted.
		        	  runtime.exec("chmod 0666 " + file);  
		          } catch (Exception e) {
		  
		          }  
		        }
				try {
						outStream = new FileOutputStream(file,true);
						outStream.write(("\r\n\r\n==========" + times + "========>").getBytes());
						Log.i(TAG, "写入日志ok");  
				} catch (Exception e) {
						Log.i(TAG, "写入日志异常");  
						e.printStackTrace();
				}finally{
						if(null != outStream){
								try {
										outStream.close();
								} catch (Exception e) {
								}
						}
				}
    }
	/**
	 * Returns at once unless isLog is set; otherwise appends to one file per day named
	 * yyyyMMdd.txt under log_path.
	 */
	private void writeLog(String str){
			if(!isLog)
				return;
    		Log.i(TAG, "writeLog data="+str);  
    		File filePath = new File(log_path);
    		if(!filePath.exists())
    			filePath.mkdirs();
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	    		String times = sdf.format(new Date());
	    		// Stores the daily path in the shared field that Consume passes to CardConsume.
	    		logfilePath = log_path+times+".txt";
	    		File file = new File(logfilePath);
	    		FileOutputStream outStream   = null;
	    		if (!file.exists()) {  
	    			try {  
	    				file.createNewFile();
	    				Runtime runtime = Runtime.getRuntime();  
	    				runtime.exec("chmod 0666 " + file);  
	    			} catch (Exception e) {  
	    	      
	    			}  
	    		}
	    		try {
	    			// An empty string writes nothing, but old files are still pruned below.
	    			if(!str.isEmpty()){
	    				outStream = new FileOutputStream(file,true);
	    				outStream.write(str.getBytes());  
	    				Log.i(TAG, "写入日志ok");  
	    			}
	    			} catch (Exception e) {  
	    				Log.i(TAG, "写入日志异常");  
	    				e.printStackTrace();
	    			}finally{
	    				if(null != outStream){
	    					try {
	    						outStream.close();
	    					} catch (Exception e) {
	    					}
	    				}
	    			}
	    			// Pruning runs after every write, whether or not the write succeeded.
	    			deleteFile();
    }
	
	private void deleteFile() {
		if(!isLog)
			return;
		try {
			File fileFolder = new File(log_path);
			if (!fileFolder.exists()) {
				return;
			}
			final File[] files = fileFolder.listFiles();
			// Does nothing while the folder holds 7 or fewer entries; with 9 files, the 2 oldest
			// are deleted.
			if (files.length > 7) {
				// 无序的键值对集合, 用来存放文件名和File
				Map<Integer, File> map = new HashMap<Integer, File>();
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i].getName();
					int index = fileName.indexOf("."); // 获得文件名中.的位置
					String cutName = fileName.substring(0, index); // 截取文件名，得到文件名的主要部分
					// Every file name must be a number before its first dot; a name without a dot
					// or with other text throws, the catch below swallows it, and nothing is
					// deleted.
					int cutNumber = Integer.parseInt(cutName); 
					// Files whose names give the same number share one key, so only the last one
					// is kept as a candidate.
					map.put(cutNumber, files[i]);
				}
				// 有序的键值对集合, 用来存放文件名和File
				List<Map.Entry<Integer, File>> list = new ArrayList<Map.Entry<Integer, File>>(	map.entrySet()); // 将map集合转换成list集合
				Collections.sort(list,
						new Comparator<Map.Entry<Integer, File>>() { // 通过比较器实现比较排序
							@Override
							public int compare(Map.Entry<Integer, File> o1,
									Map.Entry<Integer, File> o2) {
								// Compares files by path name, which for yyyyMMdd names puts the
								// oldest first.
								return (o1.getValue().compareTo(o2.getValue()));
							}
						});
				
				// Counts from the full folder listing, so exactly files.length minus 7 files are
				// deleted, oldest first.
				int count = files.length - 7;
				
				final Iterator<Map.Entry<Integer, File>> it = list.iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, File> entry = it.next();
					final File value = entry.getValue();
					value.delete();
					count--;
					if (count <= 0) {
						break;
					}
				}
			}
		} catch (Exception e) {
			if(DEBUG)
				Log.e(TAG, "deleteFile   Exceptione");
		}
	}
}
