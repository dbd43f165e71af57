/*
 * Builds and inspects the byte frames the app exchanges with the card recorder. Every public cmd*
 * method passes a command code and its payload to getCommandData. That method lays out head 0xEC,
 * a little-endian payload length, the command byte, a one-byte sequence number, the payload and a
 * trailing 0x6A. The sequence comes from the shared static cmdSeq, which each built frame advances
 * and resetSeq sets back to zero. cmdUnique and cmdHasResponse read a built frame back to derive
 * the key that pairs it with the device's reply, and filePathFromReadRecordFileCmd pulls the path
 * back out of a read-file frame.
 */
package link.zhidou.free.talk.ble;

public class CardRecorderCommand {
	/**
	 * First byte of every frame getCommandData builds; cmdUnique gives -1 for any array whose
	 * first byte differs.
	 */
	public static final byte HEAD_CMD = (byte)0xEC;//命令头
	public static final byte HEAD_VOICE = 0x56;//音频数据帧头

	//授权操作
	public static final byte CMD_HEARTBEAT_ALIVE = 0x00;//发送心跳包给卡片录音机，维持连接
	public static final byte CMD_GET_DEVICE_INFO = 0x01;//获取卡片录音机设备信息

	//录音机功能控制
	public static final byte CMD_GET_DEVICE_MODE = 0x10;//获取卡片录音机工作模式
	public static final byte CMD_SET_DEVICE_MODE = 0x11;//设置卡片录音机工作模式
	public static final byte CMD_GET_MIC_GAIN = 0x12;//获取录音机麦克风音频增益
	public static final byte CMD_SET_MIC_GAIN = 0x13;//设置录音机麦克风音频增益
	public static final byte CMD_GET_BATTERY_LEVEL = 0x14;//获取录音机电量
	public static final byte CMD_GET_BATTERY_STATUS = 0x15;//获取录音机充电状态
	public static final byte CMD_GET_SHUTDOWN_TIMEOUT = 0x16;//获取录音机的闲置关机时间
	public static final byte CMD_SET_SHUTDOWN_TIMEOUT = 0x17;//设置录音机的闲置关机时间
	public static final byte CMD_GET_SPEEX_LEVEL = 0x50;//获取 Speex编码等级
	public static final byte CMD_SET_SPEEX_LEVEL = 0x51;//设置 Speex编码等级
	public static final byte CMD_SHUTDOWN = 0x1A;//关机

	//录音控制
	public static final byte CMD_GET_RECORD_STATUS = 0x20;//获取录音机录音状态
	public static final byte CMD_START_RECORD = 0x21;//开始录音
	public static final byte CMD_STOP_RECORD = 0x22;//停止录音
	public static final byte CMD_PAUSE_RECORD = 0x28;//暂停正在进行的录音

	//卡片录音机向APP上报的录音状态改变事件
	public static final byte CMD_NOTIFY_RECORD_STATUS = (byte)0x81;
	
	//远程实时录音
	public static final byte CMD_GET_SIMU_RECORD_STATUS = 0x30;//查询是否有远程实时录音进程在运行
	public static final byte CMD_START_SIMU_RECORD = 0x31;//开始远程实时录音
	public static final byte CMD_STOP_SIMU_RECORD = 0x32;//停止远程实时录音
	
	//卡片录音机向APP上报的远程实时录音状态改变事件
	public static final byte CMD_NOTIFY_SIMU_RECORD_STATUS = (byte)0x82;
	
	//卡片录音机分段录音
	public static final byte CMD_CUT_RECORD = 0x25;//停止当前录音，同时开始一次新录音

	//文件操作
	public static final byte CMD_GET_STORAGE_INFO = 0x40;//获取卡片录音机存储空间信息
	public static final byte CMD_GET_FILE_STRUCT = 0x41;//获取卡片录音机文件列表
	public static final byte CMD_CHANGE_FILE_NAME = 0x43;//修改文件或者文件夹名
	public static final byte CMD_DELETE_FILE = 0x44;//删除文件或者文件夹
	public static final byte CMD_MOVE_FILE = 0x45;//移动文件或者文件夹
	public static final byte CMD_REFRESH_FILE_STRUCT = 0x4F;//刷新文件列表
	public static final byte CMD_CREATE_DIR = 0x4A;//新建文件夹
	public static final byte CMD_CHANGE_DIR_NAME = 0x4B;//修改文件夹标题
	public static final byte CMD_DELETE_DIR = 0x4C;//删除文件夹
	
	//卡片录音机向APP上报的文件列表重刷后的结果
	public static final byte CMD_NOTIFY_FILE_STRUCT_CHANGED = (byte)0x83;
	
	//读取文件
	public static final byte CMD_READ_RECORD_FILE = 0x55;//读取录音文件
	public static final byte CMD_GET_FILE_RESP_CONFIG = 0x53;//查询录音文件读取的应答配置
	public static final byte CMD_SET_FILE_RESP_CONFIG = 0x54;//配置录音文件读取的应答
	public static final byte CMD_NOTIFY_FILE_READ_STATE = (byte)0x88;//上传正在读取的文件状态
	
	//录音切片
	public static final byte CMD_RESP_VOICE_RECEIVE_STATUS = 0x5A;//响应上位机对录音切片的接收状态
	
	//上位机开启热点
	public static final byte CMD_OPEN_HOTSPOT = (byte)0xA1;//开启热点
	public static final byte CMD_CLOSE_HOTSPOT = (byte)0xA2;//关闭热点
	public static final byte CMD_HOTSPOT_FILE_TRANSFER = (byte)0xA3;//热点传输文件

	//睡眠、唤醒
	public static final byte CMD_HEARTBEAT_SHUTDOWN = 0x60;//发送最后一个心跳信号，通知设备直接关机而不是睡眠
	
	//跨应用协议
	public static final byte CMD_CROSS_APP_KEY = (byte)0xA0;//密钥交互
	public static final byte CMD_CROSS_APP_STATE = 0x65;//获取会议通道状态
	public static final byte CMD_CROSS_APP_START = 0x66;//开启会议通道
	public static final byte CMD_CROSS_APP_STOP = 0x67;//关闭会议通道；
	public static final byte CMD_CROSS_APP_PAST = 0x68;//会议音频传递；

	//各种通知事件
	public static final byte CMD_NOTIFY_DEVICE_MODE = (byte)0x80;//设备模式
	public static final byte CMD_NOTIFY_BATTERY_LEVEL = (byte)0x84;//电池电量
	public static final byte CMD_NOTIFY_BATTERY_STATUS = (byte)0x85;//电池充电状态
	
	//设备模式
	public static final byte MODE_RECORD = 0x01;//录音模式
	public static final byte MODE_STORAGE = 0x02;//U盘模式
	public static final byte MODE_PC_READ = 0x03;//上位机读取数据模式

	//录音状态
	public static final byte RECORD_STATUS_IDLE = 0x00;//空闲
	public static final byte RECORD_STATUS_RECORDING = 0x01;//正在录音
	public static final byte RECORD_STATUS_PAUSED = 0x02;//录音暂停
	
	//远程实时录音状态
	public static final byte SIMU_RECORD_STATUS_IDLE = 0x00;//空闲
	public static final byte SIMU_RECORD_STATUS_RECORDING = 0x01;//远程实时录音
	
	//电池充电状态
	public static final byte BATTERY_STATUS_IDLE = 0x00;//未充电
	public static final byte BATTERY_STATUS_CHARGING = 0x01;//充电中
	public static final byte BATTERY_STATUS_FULL = 0x02;//已充满

	//文件操作结果
	public static final byte FILE_OPT_SUCCESS = 0x00;//文件操作成功
	
	//文件类型
	public static final byte FILE_TYPE_UNKNOWN = 0x00;//未知
	public static final byte FILE_TYPE_DIRECTORY = 0x01;//文件夹
	public static final byte FILE_TYPE_FILE = 0x02;//文件
	
	//存储卡状态
	public static final byte T_CARD_REFRESH_OK = 0x00;
	public static final byte T_CARD_REFRESH_ERR_MODE = 0x00;
	public static final byte T_CARD_REFRESH_ERR_OTHER = 0x00;
	public static final byte T_CARD_CHANGED = 0x01;
	
	//录音文件传输应答状态
	public static final byte FILE_RESP_DISABLE = 0x00;//禁能录音文件传输应答机制
	public static final byte FILE_RESP_ENABLE = 0x01;//开启录音文件传输应答机制
	
	//录音切片接收状态
	public static final byte ERR_VOICE_NON = 0x00;//正常，读取下一包
	public static final byte ERR_VOICE_LEN = 0x01;//数据长度错误，重发当前包
	public static final byte ERR_VOICE_SUM = 0x02;//校验和错误，重发当前包
	
	//正在读取的文件状态
	public static final byte FILE_READ_STATUS_FINISH = 0x00;//文件读取结束
	public static final byte FILE_READ_STATUS_EMPTY = 0x01;//空文件
	public static final byte FILE_READ_STATUS_OPEN = 0x02;//读取过程中被卡片录音机打开
	public static final byte FILE_READ_STATUS_OPEN_FAILE = 0x03;//卡片录音机打开文件失败
	public static final byte FILE_READ_STATUS_RESP_OUT = 0x04;//超时无响应
	public static final byte FILE_READ_STATUS_SEND_OUT = 0x05;//超过发送次数，放弃发送
	public static final byte FILE_READ_STATUS_STOP = 0x06;//读取被中断
	
	//帧头至命令间的偏移
	private static final int CMD_INDEX = 3;//命令索引值
	
	//提交给卡片录音机的命令的唯一标识
	private static long cmdSeq = 0L;
	
	//设置或者获取的配置最大最小范围
	private static final int MIC_GAIN_MIN = 0;//麦克风增益最小为0
	private static final int MIC_GAIN_MAX = 10;//麦克风增益最大为10
	private static final int SPEEX_LEVEL_MIN = 1;//Speex编码等级最小为1
	private static final int SPEEX_LEVEL_MAX = 10;//Speex编码等级最大为10

	/**
	 * 判断卡片录音机对于该命令是否应该立即给出应答
	 */
	public static boolean cmdHasResponse(byte cmd) {
		// Only the listed codes return true. Heartbeats, all the SET_ commands, shutdown, the
		// cross-app key exchange, the voice receive status reply, the notify codes and any unknown
		// code fall to default, so cmdUnique gives them no reply key.
		switch(cmd) {
			case CMD_GET_DEVICE_INFO:
			case CMD_GET_DEVICE_MODE:
			case CMD_GET_MIC_GAIN:
			case CMD_GET_BATTERY_LEVEL:
			case CMD_GET_BATTERY_STATUS:
			case CMD_GET_SHUTDOWN_TIMEOUT:
			case CMD_GET_RECORD_STATUS:
			case CMD_START_RECORD:
			case CMD_STOP_RECORD:
			case CMD_PAUSE_RECORD:
			case CMD_GET_STORAGE_INFO:
			case CMD_GET_FILE_STRUCT:
			case CMD_CHANGE_FILE_NAME:
			case CMD_DELETE_FILE:
			case CMD_MOVE_FILE:
			case CMD_GET_SPEEX_LEVEL:
			case CMD_REFRESH_FILE_STRUCT:
			case CMD_CREATE_DIR:
			case CMD_CHANGE_DIR_NAME:
			case CMD_DELETE_DIR:
			case CMD_CUT_RECORD:
			case CMD_GET_SIMU_RECORD_STATUS:
			case CMD_START_SIMU_RECORD:
			case CMD_STOP_SIMU_RECORD:
			
			case CMD_GET_FILE_RESP_CONFIG://查询录音文件读取的应答配置
			case CMD_READ_RECORD_FILE://读取录音文件
			case CMD_OPEN_HOTSPOT://开启热点
			case CMD_CLOSE_HOTSPOT://关闭热点
			case CMD_HOTSPOT_FILE_TRANSFER://热点传输文件
			case CMD_CROSS_APP_STATE ://查询通道状态
			case CMD_CROSS_APP_START ://开启会议通道
			case CMD_CROSS_APP_STOP ://关闭会议通道；
			case CMD_CROSS_APP_PAST ://会议音频传递；
			return true;
			default:
			return false;
		}
	}
	
	/**
	 * 为了可以区分卡片录音机(设备)返回的结果是对应于哪个命令而特意加入的 Seq(序列)
	 */
	public static void resetSeq() {
		// After a reset the next frames reuse sequence numbers 0, 1, 2 and so on, so keys computed
		// by cmdUnique before the reset can equal keys of new frames with the same command.
		cmdSeq = 0;
	}
	
	/**
	 * 如果传入的命令有卡片录音机返回的结果，则返回该result对应于哪个命令，否则返回 -1
	 */
	public static int cmdUnique(byte[] cmd) {
		// The key puts the command byte in the high 8 bits and the sequence byte in the low 8. For
		// example, CMD_START_RECORD (0x21) with sequence 5 gives 0x2105 = 8453. The masks stop
		// sign extension, so command 0xA1 with sequence 0xFF gives 0xA1FF = 41471, not a negative
		// number. A frame that starts with the head must have at least 5 bytes, or the index reads
		// throw.
		if(cmd[0] == HEAD_CMD) {
			int ret = 0;
			if(!cmdHasResponse(cmd[CMD_INDEX])) {
				return -1;
			} else {
				ret = ((cmd[CMD_INDEX] << 8) & 0xFF00) | (cmd[CMD_INDEX + 1] & 0xFF);
			}
			return ret;
		} else {
			return -1;
		}
	}
	
	/**
	 * 心跳(听活)
	 */
	public static byte[] cmdHeartbeatAlive() {
		return getCommandData(CMD_HEARTBEAT_ALIVE, 0);
	}
	
	/**
	 * 心跳(通知设备直接关机)
	 */
	public static byte[] cmdHeartbeatShutDown() {
		return getCommandData(CMD_HEARTBEAT_SHUTDOWN, 0);
	}
	
	/**
	 * 获取录音机信息
	 */
	public static byte[] cmdGetDeviceInfo() {
		return getCommandData(CMD_GET_DEVICE_INFO, 0);
	}
	
	/**
	 * 获取设备模式
	 */
	public static byte[] cmdGetDeviceMode() {
		return getCommandData(CMD_GET_DEVICE_MODE, 0);
	}
	
	/**
	 * 设置设备模式
	 */
	public static byte[] cmdSetDeviceMode(byte mode) {
		return getCommandData(CMD_SET_DEVICE_MODE, 1, mode);
	}
	
	/**
	 * 获取麦克风增益
	 */
	public static byte[] cmdGetMicGain() {
		return getCommandData(CMD_GET_MIC_GAIN, 0);
	}
	
	/**
	 * 设置麦克风增益
	 */
	public static byte[] cmdSetMicGain(byte micGain) {
		// Clamped into 0..10: a gain of 15 is sent as 10 and -3 as 0; the parameter is a signed
		// byte, so nothing above 127 can be passed.
		return getCommandData(CMD_SET_MIC_GAIN, 1, (byte)(Math.max(MIC_GAIN_MIN, Math.min(MIC_GAIN_MAX, micGain))));
	}
	
	/**
	 * 获取电量
	 */
	public static byte[] cmdGetBatteryLevel() {
		return getCommandData(CMD_GET_BATTERY_LEVEL, 0);
	}
	
	/**
	 * 获取充电状态
	 */
	public static byte[] cmdGetBatteryStatus() {
		return getCommandData(CMD_GET_BATTERY_STATUS, 0);
	}
	
	/**
	 * 获取自动关机时间
	 */
	public static byte[] cmdGetShutdownTimeout() {
		return getCommandData(CMD_GET_SHUTDOWN_TIMEOUT, 0);
	}
	
	/**
	 * 设置自动关机时间
	 */
	public static byte[] cmdSetShutdownTimeout(int timeout) {
		// Two-byte little-endian payload, low byte first: 300 (0x012C) becomes 0x2C, 0x01. Bits
		// above 16 are dropped, so 70000 is sent as 4464.
		return getCommandData(CMD_SET_SHUTDOWN_TIMEOUT, 2, (byte)(timeout & 0xFF), (byte)((timeout >> 8) & 0xFF));
	}

	/**
	 * 获取Speex编码等级
	 */
	public static byte[] cmdGetSpeexLevel() {
		return getCommandData(CMD_GET_SPEEX_LEVEL, 0);
	}
	
	/**
	 * 重新设置 Speex编码等级
	 */
	public static byte[] cmdSetSpeexLevel(byte speexLevel) {
		// Clamped into 1..10 before building, so 0 becomes 1 and 12 becomes 10.
		speexLevel = (byte)(Math.max(SPEEX_LEVEL_MIN, Math.min(SPEEX_LEVEL_MAX, speexLevel)));
		return getCommandData(CMD_SET_SPEEX_LEVEL, 1, speexLevel);
	}

	/**
	 * 将设备关机
	 */
	public static byte[] cmdShutdown() {
		// This command always carries the same fixed two-byte payload, 0xA0 then 0x0A.
		return getCommandData(CMD_SHUTDOWN, 2, (byte)0xA0, (byte)0x0A);
	}
	
	/**
	 * 获取录音状态
	 */
	public static byte[] cmdGetRecordStatus() {
		return getCommandData(CMD_GET_RECORD_STATUS, 0);
	}
	
	/**
	 * 开始录音的命令
	 */
	public static byte[] cmdStartRecord(byte... recordFileName) {
		// Varargs: calling with no argument gives an empty array and a zero-length payload; an
		// explicit null also gives length 0, and getCommandData then copies nothing.
		return getCommandData(CMD_START_RECORD, recordFileName == null ? 0 : recordFileName.length, recordFileName);
	}
	
	/**
	 * 停止录音
	 */
	public static byte[] cmdStopRecord() {
		return getCommandData(CMD_STOP_RECORD, 0);
	}
	
	/**
	 * 暂停录音
	 */
	public static byte[] cmdPauseRecord() {
		return getCommandData(CMD_PAUSE_RECORD, 0);
	}
	
	/**
	 * 获取实时录音状态
	 */
	public static byte[] cmdGetSimuRecordStatus() {
		return getCommandData(CMD_GET_SIMU_RECORD_STATUS, 0);
	}
	
	/**
	 * 开始实时录音
	 */
	public static byte[] cmdStartSimuRecord() {
		return getCommandData(CMD_START_SIMU_RECORD, 0);
	}
	
	/**
	 * 停止实时录音
	 */
	public static byte[] cmdStopSimuRecord() {
		return getCommandData(CMD_STOP_SIMU_RECORD, 0);
	}
	
	/**
	 * 分段录音的命令
	 */
	public static byte[] cmdCutRecord(byte... recordFileName) {
		// Same payload rules as cmdStartRecord: the optional name bytes become the payload as
		// given, with no length prefix.
		return getCommandData(CMD_CUT_RECORD, recordFileName == null ? 0 : recordFileName.length, recordFileName);
	}
	
	/**
	 * 获取存储空间信息
	 */
	public static byte[] cmdGetStorageInfo() {
		return getCommandData(CMD_GET_STORAGE_INFO, 0);
	}
	
	/**
	 * 修改文件名
	 */
	public static byte[] cmdChangeFileName(byte[] oldName, byte[] newName) {
		// The payload is a length-prefixed pair [oldLen][old bytes][newLen][new bytes]. An old
		// name of 3 bytes and a new one of 4 give len 9: param[0]=3, the old name at 1..3,
		// param[4]=4 and the new name at 5..8. Each length byte keeps only the low 8 bits of the
		// array length.
		int len = oldName.length + newName.length + 2;
		byte[] param = new byte[len];
		param[0] = (byte)oldName.length;
		param[oldName.length + 1] = (byte)newName.length;
		System.arraycopy(oldName, 0, param, 1, oldName.length);
		System.arraycopy(newName, 0, param, (oldName.length + 2), newName.length);
		return getCommandData(CMD_CHANGE_FILE_NAME, len, param);
	}
	
	/**
	 * 删除文件或者文件夹
	 */
	public static byte[] cmdDeleteFile(byte[] fileAbsPath) {
		// The path bytes are the whole payload with no prefix; the frame's length field carries
		// their size, the same as for create dir, delete dir and read file.
		return getCommandData(CMD_DELETE_FILE, fileAbsPath.length, fileAbsPath);
	}
	
	/**
	 * 移动文件或者文件夹
	 */
	public static byte[] cmdMoveFile(byte[] fromFileAbsPath, byte[] toFileAbsPath) {
		// Same length-prefixed layout as cmdChangeFileName, with the source path first and the
		// destination second.
		int len = fromFileAbsPath.length + toFileAbsPath.length + 2;
		byte[] param = new byte[len];
		param[0] = (byte)fromFileAbsPath.length;
		param[fromFileAbsPath.length + 1] = (byte)toFileAbsPath.length;
		System.arraycopy(fromFileAbsPath, 0, param, 1, fromFileAbsPath.length);
		System.arraycopy(toFileAbsPath, 0, param, (fromFileAbsPath.length + 2), toFileAbsPath.length);
		return getCommandData(CMD_MOVE_FILE, len, param);
	}
	
	/**
	* 获取文件列表
	 */
	public static byte[] cmdGetFileStruct() {
		return getCommandData(CMD_GET_FILE_STRUCT, 0);
	}
	
	/**
	 * 刷新文件列表
	 */
	public static byte[] cmdRefreshFileStruct() {
		return getCommandData(CMD_REFRESH_FILE_STRUCT, 0);
	}
	
	/**
	 * 新建文件夹
	 */
	public static byte[] cmdCreateDir(byte[] dirAbsPath) {
		return getCommandData(CMD_CREATE_DIR, dirAbsPath.length, dirAbsPath);
	}
	
	/**
	 * 修改文件夹标题
	 */
	public static byte[] cmdChangeDirName(byte[] oldDirName, byte[] newDirName) {
		// Same layout again; the worked example in cmdChangeFileName applies with the directory
		// names.
		int len = oldDirName.length + newDirName.length + 2;
		byte[] param = new byte[len];
		param[0] = (byte)oldDirName.length;
		param[oldDirName.length + 1] = (byte)newDirName.length;
		System.arraycopy(oldDirName, 0, param, 1, oldDirName.length);
		System.arraycopy(newDirName, 0, param, (oldDirName.length + 2), newDirName.length);
		return getCommandData(CMD_CHANGE_DIR_NAME, len, param);
	}
	
	/**
	 * 删除文件夹
	 */
	public static byte[] cmdDeleteDir(byte[] dirAbsPath) {
		return getCommandData(CMD_DELETE_DIR, dirAbsPath.length, dirAbsPath);
	}
	
	/**
	 * 读取录音文件
	 */
	public static byte[] cmdReadRecordFile(byte[] fileAbsPath) {
		return getCommandData(CMD_READ_RECORD_FILE, fileAbsPath.length, fileAbsPath);
	}
	
	/**
	 * 配置录音文件读取的应答
	 */
	public static byte[] cmdSetFileRespConfig(boolean readRespEnable) {
		// Sent as a one-byte payload: 1 to enable, 0 to disable.
		byte respFlag = readRespEnable ? FILE_RESP_ENABLE : FILE_RESP_DISABLE;
		return getCommandData(CMD_SET_FILE_RESP_CONFIG, 1, respFlag);
	}
	
	/**
	 * 查询录音文件读取的应答配置
	 */
	public static byte[] cmdGetFileRespConfig() {
		return getCommandData(CMD_GET_FILE_RESP_CONFIG, 0);
	}
	
	/**
	 * 从读取录音文件的命令中获取该录音文件的绝对路径
	 */
	public static String filePathFromReadRecordFileCmd(byte[] readRecordFileCmd) {
		// Inverse of cmdReadRecordFile: it skips the 5 header bytes and the final tail byte, so a
		// 20-byte frame yields its 14 payload bytes, decoded with the platform default charset. An
		// input shorter than 6 bytes gives a negative length, and the String constructor throws.
		int offset = CMD_INDEX + 2;//offset == 5
		return new String(readRecordFileCmd, offset,readRecordFileCmd.length - offset - 1);
	}
	
	/**
	 * 开启热点
	 */
	public static byte[] cmdOpenHotspot() {
		return getCommandData(CMD_OPEN_HOTSPOT, 0);
	}
	
	/**
	 * 关闭热点
	 */
	public static byte[] cmdCloseHotspot() {
		return getCommandData(CMD_CLOSE_HOTSPOT, 0);
	}
	
	/**
	 * 热点传输文件
	 */
	public static byte[] cmdHotspotFileTransfer(byte[] transferByteArray) {
		return getCommandData(CMD_HOTSPOT_FILE_TRANSFER, transferByteArray.length, transferByteArray);
	}
	
	/**
	 * 确认对智能录音机录音切片的接收状态
	 */
	public static byte[] cmdVoiceReceiveStatus(byte segmentSeq0, byte segmentSeq1,byte respStatus) {
		// Payload order is the two segment sequence bytes as given, then one of the ERR_VOICE_*
		// codes; this command is not in cmdHasResponse, so it gets no reply key.
		return getCommandData(CMD_RESP_VOICE_RECEIVE_STATUS, 3, segmentSeq0, segmentSeq1, respStatus);
	}
	/**跨应用心跳状态******/
	public static byte[] cmdCrossAppState() {
		return getCommandData(CMD_CROSS_APP_STATE, 0);
	}

	/**跨应用打开应用******/
	public static byte[] cmdCrossAppOpen() {
		// The only cross-app command here with a payload: a single byte of value 1.
		return getCommandData(CMD_CROSS_APP_START, 1,(byte) 1);
	}

	/**跨应用关闭应用******/
	public static byte[] cmdCrossAppClose() {
		return getCommandData(CMD_CROSS_APP_STOP, 0);
	}

	/**跨应用音频传输******/
	public static byte[] cmdCrossAppPast() {
		return getCommandData(CMD_CROSS_APP_PAST, 0);
	}
	
	/**
	 * 根据命令生成命令请求字节数组
	 */
	private static byte[] getCommandData(byte cmd, int dataLen, byte... data) {
		// Total size is dataLen + 6: head, two length bytes, command, sequence, payload and tail.
		// The length goes low byte first, so dataLen 300 is written as 0x2C, 0x01.
		byte[] cmdData = new byte[dataLen + 6];
		cmdData[0] = HEAD_CMD;
		cmdData[1] = (byte)(dataLen & 0xFF);
		cmdData[2] = (byte)((dataLen >> 8) & 0xFF);
		cmdData[CMD_INDEX] = cmd;
		// Post-increment: the frame gets the current counter and the shared counter advances; the
		// cast keeps the low 8 bits, so a counter of 256 is written as 0.
		cmdData[CMD_INDEX + 1] = (byte)cmdSeq++;
		// The tail byte sits right after the payload, at index 5 when the payload is empty.
		cmdData[5 + dataLen] = 0x6A;
		if((data != null) && (data.length > 0)) {
			// Copies at most dataLen bytes. A shorter data array leaves the rest of the payload as
			// zeros and a longer one is cut, so the payload always matches the length field.
			System.arraycopy(data, 0, cmdData, 5, Math.min(dataLen, data.length));
		}
		return cmdData;
	}
}
