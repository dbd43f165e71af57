/*
 * Builds chains of queued commands for a card recorder device. Each public factory creates fresh
 * CardCommandQueue.Command objects, links them with byte-pattern conditions that choose the next
 * command from a reply or a device notification, and returns the chain's head. Most conditions are
 * keyed on a command code, then byte 4 of the request frame, then sometimes a status byte. The
 * shared private arrays at the end match unsolicited mode, record-status and battery
 * notifications. File operations are wrapped by storageModeForCommand, and start, cut and
 * simultaneous-record operations by recordModeForCommand. Each wrapper puts a mode
 * query-and-switch sub-chain in front of the command, which is entered only once the required mode
 * is reported.
 */
package link.zhidou.free.talk.ble;

import link.zhidou.free.talk.beans.CardFileInfo;

/**
 * 卡记录器的助手类，快速设置命令之间的处理关系
 */
public class CardCommanderChains {

    /**
     * Chain names passed as the Command name. Every command in one chain, including the
     * mode-switch steps the wrappers add, carries the same name. The exception is a chain that
     * embeds another factory's chain, such as the file-structure tail of firstConnect, which keeps
     * its own name.
     */
    public static final String COMMAND_FIRST_CONNECT = "COMMAND_FIRST_CONNECT";
    public static final String COMMAND_UPDATE_FILE_STRUCTURE = "COMMAND_UPDATE_FILE_STRUCTURE";
    public static final String COMMAND_REFRESH_FILE_STRUCTURE = "COMMAND_REFRESH_FILE_STRUCTURE";
    public static final String COMMAND_READ_FILE = "COMMAND_READ_FILE";
    public static final String COMMAND_DELETE_FILE = "COMMAND_DELETE_FILE";
    public static final String COMMAND_RENAME_FILE = "COMMAND_RENAME_FILE";
    public static final String COMMAND_HOTSPOT_OPEN = "COMMAND_HOTSPOT_OPEN";
    public static final String COMMAND_HOTSPOT_CLOSE = "COMMAND_HOTSPOT_CLOSE";
    public static final String COMMAND_HOTSPOT_TRANSFER = "COMMAND_HOTSPOT_TRANSFER";
    public static final String COMMAND_START_RECORD = "COMMAND_START_RECORD";
    public static final String COMMAND_PAUSE_RECORD = "COMMAND_PAUSE_RECORD";
    public static final String COMMAND_STOP_RECORD = "COMMAND_STOP_RECORD";
    public static final String COMMAND_CUT_RECORD = "COMMAND_CUT_RECORD";
    public static final String COMMAND_START_SIMU_RECORD = "COMMAND_START_SIMU_RECORD";
    public static final String COMMAND_STOP_SIMU_RECORD = "COMMAND_STOP_SIMU_RECORD";

    /**
     * Fixed sequence: battery level, battery status, app state, storage info, set file response
     * config (false), get file response config, then the full updateFileStructure chain. Every
     * step has a default next, so the sequence moves on even when no reply matches its condition.
     * The final step leads into the storage-mode check that heads updateFileStructure.
     */
    public static CardCommandQueue.Command firstConnect() { // 设备首次连接时的任务流程
        CardCommandQueue.Command battery = new CardCommandQueue.Command(COMMAND_FIRST_CONNECT, CardRecorderCommand.cmdGetBatteryLevel());
        CardCommandQueue.Command batteryStatus = new CardCommandQueue.Command(COMMAND_FIRST_CONNECT, CardRecorderCommand.cmdGetBatteryStatus());
        CardCommandQueue.Command setFileRespConfig = new CardCommandQueue.Command(COMMAND_FIRST_CONNECT, CardRecorderCommand.cmdSetFileRespConfig(false));
        CardCommandQueue.Command getFileRespConfig = new CardCommandQueue.Command(COMMAND_FIRST_CONNECT, CardRecorderCommand.cmdGetFileRespConfig());
        CardCommandQueue.Command appState = new CardCommandQueue.Command(COMMAND_FIRST_CONNECT, CardRecorderCommand.cmdCrossAppState());
        CardCommandQueue.Command storageInfo = new CardCommandQueue.Command(COMMAND_FIRST_CONNECT, CardRecorderCommand.cmdGetStorageInfo());
        CardCommandQueue.Command updateFileStructure = updateFileStructure();
        // Each array is named for the step it leads to but is built from the previous command's
        // code and byte 4. For example, toBatteryStatus holds CMD_GET_BATTERY_LEVEL and battery's
        // own byte 4, so a battery-level reply moves on to batteryStatus.
        byte[][] toBatteryStatus = {{CardRecorderCommand.CMD_GET_BATTERY_LEVEL, battery.cmd[4]}};
        byte[][] toAppState = {{CardRecorderCommand.CMD_GET_BATTERY_STATUS, batteryStatus.cmd[4]}};
        byte[][] toStorageInfo = {{CardRecorderCommand.CMD_CROSS_APP_STATE, appState.cmd[4]}};
        byte[][] toSetFileRespConfig = {{CardRecorderCommand.CMD_GET_STORAGE_INFO, storageInfo.cmd[4]}};
        // Only the first command gets two retries and a 100 ms send delay; the later steps use one
        // retry. An unsolicited battery-level or battery-status notification also counts as an
        // answer and advances the chain.
        battery.retryCount(2).sendDelay(100L).addConditionNext(toBatteryStatus, batteryStatus)
                .addConditionNext(conditionNotifyBatteryLevel, batteryStatus).setDefaultNext(batteryStatus);
        batteryStatus.retryCount(1).addConditionNext(toAppState, appState)
                .addConditionNext(conditionNotifyBatteryStatus, appState).setDefaultNext(appState);
        appState.retryCount(1).addConditionNext(toStorageInfo, storageInfo).setDefaultNext(storageInfo);
        storageInfo.retryCount(1).addConditionNext(toSetFileRespConfig, setFileRespConfig).setDefaultNext(setFileRespConfig);
        // 两条文件配置命令共用同一个条件
        byte[][] toNext = {{CardRecorderCommand.CMD_GET_FILE_RESP_CONFIG}};
        // The shared condition carries only the command code with no byte-4 value. Any
        // get-file-response-config reply therefore matches it, whichever request produced that
        // reply.
        setFileRespConfig.retryCount(1).addConditionNext(toNext, getFileRespConfig).setDefaultNext(getFileRespConfig);
        getFileRespConfig.retryCount(1).addConditionNext(toNext, updateFileStructure).setDefaultNext(updateFileStructure);
        return battery;
    }

    /**
     * Asks the device for its file structure after a 1000 ms delay, with a 1000 ms response
     * timeout. A file-struct reply whose third byte is FILE_TYPE_UNKNOWN advances to a
     * storage-info query. The shorter code-plus-sequence pattern is registered through
     * addConditionTimeoutDelay rather than as a next step. A notification that the device is in
     * record mode, recording, paused or simultaneous recording matches a condition that has no
     * next command.
     */
    public static CardCommandQueue.Command updateFileStructure() {
        CardCommandQueue.Command fileStruct = new CardCommandQueue.Command(COMMAND_UPDATE_FILE_STRUCTURE, CardRecorderCommand.cmdGetFileStruct());
        // Byte 4 of this request frame. It is reused in both conditions below so they match
        // replies to this request rather than to another file-struct query.
        byte fileStructSeq = fileStruct.cmd[4];
        byte[][] toStorageInfo = {{CardRecorderCommand.CMD_GET_FILE_STRUCT, fileStructSeq, CardRecorderCommand.FILE_TYPE_UNKNOWN}};
        byte[][] timeoutDelay = {{CardRecorderCommand.CMD_GET_FILE_STRUCT, fileStructSeq}};
        CardCommandQueue.Command storageInfo = new CardCommandQueue.Command(COMMAND_UPDATE_FILE_STRUCTURE, CardRecorderCommand.cmdGetStorageInfo());
        byte[][] storageInfoNext = {{CardRecorderCommand.CMD_GET_STORAGE_INFO, storageInfo.cmd[4]}};
        fileStruct.retryCount(1).sendDelay(1000L).responseTimeout(1000L)
                .addConditionNext(toStorageInfo, storageInfo).addConditionTimeoutDelay(timeoutDelay)
                .addConditionNext(conditionNotifyRecordMode, null)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null);
        // The singleton's battery value is read when the chain is built, not when it runs. A level
        // that becomes known later does not remove the extra battery query from a chain already
        // built.
        if (CardManager.getInstance().status.battery == -1) { // 如果电池电量为 -1 ，那么还是查询一下
            CardCommandQueue.Command batteryLevel = new CardCommandQueue.Command(COMMAND_UPDATE_FILE_STRUCTURE, CardRecorderCommand.cmdGetBatteryLevel());
            byte[][] batteryLevelNext = {{CardRecorderCommand.CMD_GET_BATTERY_LEVEL, batteryLevel.cmd[4]}};
            // Battery unknown: storage info goes to a battery-level query on reply or by default,
            // and the battery query then has no next command either way.
            storageInfo.retryCount(1).addConditionNext(storageInfoNext, batteryLevel).setDefaultNext(batteryLevel);
            batteryLevel.retryCount(1).addConditionNext(batteryLevelNext, null).setDefaultNext(null);
        } else { // 电量已知，不再查询
            storageInfo.retryCount(1).addConditionNext(storageInfoNext, null).setDefaultNext(null);
        }
        // The returned head is the storage-mode check, not fileStruct. The file-structure query
        // only runs after the device reports, or is switched into, storage mode.
        return storageModeForCommand(fileStruct);
    }

    /**
     * Sends a refresh request after 1000 ms with a 1000 ms timeout, then runs updateFileStructure
     * whether or not the reply carries T_CARD_REFRESH_OK. updateFileStructure() is called twice,
     * so the success branch and the default branch are two separate chains. Each has its own
     * byte-4 values and its own storage-mode check, and the battery check is decided separately in
     * each at build time.
     */
    public static CardCommandQueue.Command refreshFileStructure() {
        CardCommandQueue.Command refresh = new CardCommandQueue.Command(COMMAND_REFRESH_FILE_STRUCTURE, CardRecorderCommand.cmdRefreshFileStruct());
        byte refreshSeq = refresh.cmd[4];
        byte[][] toUpdate = {{CardRecorderCommand.CMD_REFRESH_FILE_STRUCT, refreshSeq, CardRecorderCommand.T_CARD_REFRESH_OK}};
        refresh.retryCount(1).sendDelay(1000L).responseTimeout(1000L)
                .addConditionNext(toUpdate, updateFileStructure())
                .setDefaultNext(updateFileStructure());
        return storageModeForCommand(refresh);
    }

    /**
     * Reads one recorded file by its card path. getBytes() on the path uses the platform default
     * charset, and a null info or cardPath throws NullPointerException here. The chain has no next
     * command once the read reply reports finish, empty, open or open-failed. It also has none if
     * a notification shows the device in record mode or recording.
     */
    public static CardCommandQueue.Command readFile(CardFileInfo info) {
        CardCommandQueue.Command cmdFile = new CardCommandQueue.Command(COMMAND_READ_FILE, CardRecorderCommand.cmdReadRecordFile(info.cardPath.getBytes()));
        byte fileSeq = cmdFile.cmd[4];
        byte[][] end1 = {{CardRecorderCommand.CMD_READ_RECORD_FILE, fileSeq, CardRecorderCommand.FILE_READ_STATUS_FINISH}};
        byte[][] end2 = {{CardRecorderCommand.CMD_READ_RECORD_FILE, fileSeq, CardRecorderCommand.FILE_READ_STATUS_EMPTY}};
        byte[][] end3 = {{CardRecorderCommand.CMD_READ_RECORD_FILE, fileSeq, CardRecorderCommand.FILE_READ_STATUS_OPEN}};
        byte[][] end4 = {{CardRecorderCommand.CMD_READ_RECORD_FILE, fileSeq, CardRecorderCommand.FILE_READ_STATUS_OPEN_FAILE}};
        cmdFile.retryCount(1).sendDelay(1000L).responseTimeout(1000L)
                .addConditionNext(end1, null)
                .addConditionNext(end2, null)
                .addConditionNext(end3, null)
                .addConditionNext(end4, null)
                .addConditionNext(conditionNotifyRecordMode, null)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null);
        return storageModeForCommand(cmdFile);
    }

    /**
     * Deletes the files one after another, then re-reads the file structure. Returns null for a
     * null or empty argument, so callers must check before enqueueing. With two files A and B, A
     * goes to B on FILE_OPT_SUCCESS or by default, B goes to the structure query, and the head
     * returned is the storage-mode check in front of A.
     */
    public static CardCommandQueue.Command deleteFiles(CardFileInfo... infos) {
        if (infos == null || infos.length == 0) return null;
        CardCommandQueue.Command first = null;
        CardCommandQueue.Command prev = null;
        for (CardFileInfo info : infos) {
            CardCommandQueue.Command cmdFile = new CardCommandQueue.Command(COMMAND_DELETE_FILE, CardRecorderCommand.cmdDeleteFile(info.cardPath.getBytes()));
            // The first delete only becomes the head. It is linked later, when the next file is
            // built or, for a single file, by the block after the loop.
            if (first == null) {
                first = cmdFile;
            } else {
                // prev is non-null here because this branch only runs from the second file on,
                // after prev was set at the end of the first pass.
                byte prevSeq = prev.cmd[4];
                byte[][] toNextFile = {{CardRecorderCommand.CMD_DELETE_FILE, prevSeq, CardRecorderCommand.FILE_OPT_SUCCESS}};
                prev.retryCount(1).addConditionNext(toNextFile, cmdFile)
                        .setDefaultNext(cmdFile)
                        .addConditionNext(conditionNotifyRecordMode, null)
                        .addConditionNext(conditionNotifyRecording, null)
                        .addConditionNext(conditionNotifyRecordPause, null)
                        .addConditionNext(conditionNotifySimuRecording, null);
            }
            prev = cmdFile;
        }
        // Unlike updateFileStructure, this final structure query has no send delay and no
        // storage-info follow-up. A FILE_TYPE_UNKNOWN reply or a recording-related notification
        // leaves it with no next command.
        CardCommandQueue.Command structCommand = new CardCommandQueue.Command(COMMAND_DELETE_FILE, CardRecorderCommand.cmdGetFileStruct());
        byte structSeq = structCommand.cmd[4];
        byte[][] structDone = {{CardRecorderCommand.CMD_GET_FILE_STRUCT, structSeq, CardRecorderCommand.FILE_TYPE_UNKNOWN}};
        byte[][] structTimeoutDelay = {{CardRecorderCommand.CMD_GET_FILE_STRUCT, structSeq}};
        structCommand.retryCount(1).responseTimeout(1000L).addConditionNext(structDone, null)
                .addConditionTimeoutDelay(structTimeoutDelay)
                .addConditionNext(conditionNotifyRecordMode, null)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null);
        // prev now holds the last delete command and is never null, because the empty case
        // returned early. With one file, prev and first are the same command.
        byte lastSeq = prev.cmd[4];
        byte[][] toStruct = {{CardRecorderCommand.CMD_DELETE_FILE, lastSeq, CardRecorderCommand.FILE_OPT_SUCCESS}};
        prev.retryCount(1).addConditionNext(toStruct, structCommand)
                .addConditionNext(conditionNotifyRecordMode, null)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null)
                .setDefaultNext(structCommand);
        return storageModeForCommand(first);
    }

    /**
     * Renames one file, then re-reads the file structure; the structure query follows on
     * FILE_OPT_SUCCESS or by default. Both the old card path and newName are encoded with the
     * platform default charset. A null name or path throws before anything is queued.
     */
    public static CardCommandQueue.Command renameFile(CardFileInfo info, String newName) {
        CardCommandQueue.Command cmdRename = new CardCommandQueue.Command(COMMAND_RENAME_FILE, CardRecorderCommand.cmdChangeFileName(info.cardPath.getBytes(), newName.getBytes()));
        CardCommandQueue.Command cmdGetFileStruct = new CardCommandQueue.Command(COMMAND_RENAME_FILE, CardRecorderCommand.cmdGetFileStruct());
        byte renameSeq = cmdRename.cmd[4];
        byte[][] toStruct = {{CardRecorderCommand.CMD_CHANGE_FILE_NAME, renameSeq, CardRecorderCommand.FILE_OPT_SUCCESS}};
        cmdRename.retryCount(1).addConditionNext(toStruct, cmdGetFileStruct)
                .addConditionNext(conditionNotifyRecordMode, null)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null)
                .setDefaultNext(cmdGetFileStruct);
        // The structure step mirrors the one at the end of deleteFiles: no send delay, a 1000 ms
        // timeout, no next command on a FILE_TYPE_UNKNOWN reply, and the same timeout-delay
        // pattern.
        byte structSeq = cmdGetFileStruct.cmd[4];
        byte[][] structDone = {{CardRecorderCommand.CMD_GET_FILE_STRUCT, structSeq, CardRecorderCommand.FILE_TYPE_UNKNOWN}};
        byte[][] structTimeoutDelay = {{CardRecorderCommand.CMD_GET_FILE_STRUCT, structSeq}};
        cmdGetFileStruct.retryCount(1).responseTimeout(1000L)
                .addConditionNext(structDone, null)
                .addConditionTimeoutDelay(structTimeoutDelay)
                .addConditionNext(conditionNotifyRecordMode, null)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null);
        return storageModeForCommand(cmdRename);
    }

    /**
     * Opens the device hotspot with no mode wrapper and a 100 ms send delay. Both conditions and
     * the default have no next command, so the chain is this single command. end2 holds only code
     * and byte 4, so it also covers a reply whose status byte is not 0.
     */
    public static CardCommandQueue.Command openHotspot() {
        CardCommandQueue.Command cmdHotspot = new CardCommandQueue.Command(COMMAND_HOTSPOT_OPEN, CardRecorderCommand.cmdOpenHotspot());
        byte hotspotSeq = cmdHotspot.cmd[4];
        byte[][] end1 = {{CardRecorderCommand.CMD_OPEN_HOTSPOT, hotspotSeq, 0}};
        byte[][] end2 = {{CardRecorderCommand.CMD_OPEN_HOTSPOT, hotspotSeq}};
        cmdHotspot.retryCount(1).sendDelay(100L).addConditionNext(end1, null)
                .addConditionNext(end2, null)
                .setDefaultNext(null);
        return cmdHotspot;
    }

    /**
     * Same single-command shape as openHotspot, but with no send delay.
     */
    public static CardCommandQueue.Command closeHotspot() {
        CardCommandQueue.Command cmdHotspot = new CardCommandQueue.Command(COMMAND_HOTSPOT_CLOSE, CardRecorderCommand.cmdCloseHotspot());
        byte hotspotSeq = cmdHotspot.cmd[4];
        byte[][] end1 = {{CardRecorderCommand.CMD_CLOSE_HOTSPOT, hotspotSeq, 0}};
        byte[][] end2 = {{CardRecorderCommand.CMD_CLOSE_HOTSPOT, hotspotSeq}};
        cmdHotspot.retryCount(1).addConditionNext(end1, null)
                .addConditionNext(end2, null)
                .setDefaultNext(null);
        return cmdHotspot;
    }

    /**
     * Asks the device to send one file over the hotspot. The retry count is 0, while every other
     * command in this class that sets one uses 1 or 2. It has a 100 ms send delay and a 1000 ms
     * timeout, and no next command follows once a status reply arrives or by default. It is
     * wrapped in the storage-mode check like the other file operations.
     */
    public static CardCommandQueue.Command hotspotTransferFile(CardFileInfo file) {
        CardCommandQueue.Command hotspot = new CardCommandQueue.Command(COMMAND_HOTSPOT_TRANSFER, CardRecorderCommand.cmdHotspotFileTransfer(file.cardPath.getBytes()));
        byte hotspotSeq = hotspot.cmd[4];
        byte[][] end1 = {{CardRecorderCommand.CMD_HOTSPOT_FILE_TRANSFER, hotspotSeq, CardRecorderCommand.FILE_READ_STATUS_FINISH}};
        byte[][] end2 = {{CardRecorderCommand.CMD_HOTSPOT_FILE_TRANSFER, hotspotSeq, CardRecorderCommand.FILE_READ_STATUS_EMPTY}};
        byte[][] end3 = {{CardRecorderCommand.CMD_HOTSPOT_FILE_TRANSFER, hotspotSeq, CardRecorderCommand.FILE_READ_STATUS_OPEN}};
        byte[][] end4 = {{CardRecorderCommand.CMD_HOTSPOT_FILE_TRANSFER, hotspotSeq, CardRecorderCommand.FILE_READ_STATUS_OPEN_FAILE}};
        hotspot.retryCount(0).sendDelay(100L).responseTimeout(1000L)
                .addConditionNext(end1, null)
                .addConditionNext(end2, null)
                .addConditionNext(end3, null)
                .addConditionNext(end4, null)
                .setDefaultNext(null);
        return storageModeForCommand(hotspot);
    }

    /**
     * Queries the record status inside the record-mode wrapper. It has no next command if
     * recording is already on, sends a pause command if the device reports paused, and sends a
     * start command if idle. The status query has no default next, so a reply matching none of the
     * three leaves no next command. The pause step sets no retry count and keeps whatever Command
     * starts with.
     */
    public static CardCommandQueue.Command startRecord() {
        CardCommandQueue.Command cmdStatus = new CardCommandQueue.Command(COMMAND_START_RECORD, CardRecorderCommand.cmdGetRecordStatus());
        CardCommandQueue.Command cmdStart = new CardCommandQueue.Command(COMMAND_START_RECORD, CardRecorderCommand.cmdStartRecord());
        CardCommandQueue.Command cmdPause = new CardCommandQueue.Command(COMMAND_START_RECORD, CardRecorderCommand.cmdPauseRecord());
        byte statusSeq = cmdStatus.cmd[4];
        byte[][] statusEnd = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_RECORDING}};
        byte[][] toPause = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_PAUSED}};
        byte[][] toStart = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_IDLE}};
        cmdStatus.retryCount(1).addConditionNext(statusEnd, null)
                .addConditionNext(toPause, cmdPause)
                .addConditionNext(toStart, cmdStart);
        byte pauseSeq = cmdPause.cmd[4];
        cmdPause.addConditionNext(new byte[][]{{CardRecorderCommand.CMD_PAUSE_RECORD, pauseSeq}}, null);
        byte startSeq = cmdStart.cmd[4];
        byte[][] startEnd = {{CardRecorderCommand.CMD_START_RECORD, startSeq}};
        cmdStart.retryCount(1).addConditionNext(startEnd, null);
        // Returns the record-mode head, so the status query only runs after the device is in
        // record mode.
        return recordModeForCommand(cmdStatus);
    }

    /**
     * Only a recording device is sent a pause command; paused or idle ends the chain. It is
     * returned without a mode wrapper, so the status query goes out in whatever mode the device is
     * in.
     */
    public static CardCommandQueue.Command pauseRecord() {
        CardCommandQueue.Command cmdStatus = new CardCommandQueue.Command(COMMAND_PAUSE_RECORD, CardRecorderCommand.cmdGetRecordStatus());
        CardCommandQueue.Command cmdPause = new CardCommandQueue.Command(COMMAND_PAUSE_RECORD, CardRecorderCommand.cmdPauseRecord());
        byte statusSeq = cmdStatus.cmd[4];
        byte[][] toPause = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_RECORDING}};
        byte[][] statusEnd1 = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_PAUSED}};
        byte[][] statusEnd2 = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_IDLE}};
        cmdStatus.retryCount(1).addConditionNext(toPause, cmdPause)
                .addConditionNext(statusEnd1, null)
                .addConditionNext(statusEnd2, null);
        byte pauseSeq = cmdPause.cmd[4];
        cmdPause.addConditionNext(new byte[][]{{CardRecorderCommand.CMD_PAUSE_RECORD, pauseSeq}}, null);
        return cmdStatus;
    }

    /**
     * Stops from either recording or paused, and an idle reply has no next command. The stop step
     * also ends on an idle-status notification, so a device that reports idle before replying
     * still finishes the chain. Like pauseRecord, it is not wrapped in a mode switch.
     */
    public static CardCommandQueue.Command stopRecord() {
        CardCommandQueue.Command cmdStatus = new CardCommandQueue.Command(COMMAND_STOP_RECORD, CardRecorderCommand.cmdGetRecordStatus());
        CardCommandQueue.Command cmdStop = new CardCommandQueue.Command(COMMAND_STOP_RECORD, CardRecorderCommand.cmdStopRecord());
        byte statusSeq = cmdStatus.cmd[4];
        byte[][] toStop1 = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_RECORDING}};
        byte[][] toStop2 = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_PAUSED}};
        byte[][] statusEnd = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_IDLE}};
        cmdStatus.retryCount(1).addConditionNext(toStop1, cmdStop)
                .addConditionNext(toStop2, cmdStop)
                .addConditionNext(statusEnd, null);
        byte stopSeq = cmdStop.cmd[4];
        cmdStop.addConditionNext(new byte[][]{{CardRecorderCommand.CMD_STOP_RECORD, stopSeq}}, null)
                .addConditionNext(conditionNotifyRecordIdle, null);
        return cmdStatus;
    }

    /**
     * While recording, the status query leads to a cut command; from idle or paused it leads to a
     * start command. Both follow-ups have no next command once their own reply arrives. The chain
     * is wrapped in the record-mode switch.
     */
    public static CardCommandQueue.Command cutRecord() {
        CardCommandQueue.Command cmdStatus = new CardCommandQueue.Command(COMMAND_CUT_RECORD, CardRecorderCommand.cmdGetRecordStatus());
        CardCommandQueue.Command cmdCut = new CardCommandQueue.Command(COMMAND_CUT_RECORD, CardRecorderCommand.cmdCutRecord());
        CardCommandQueue.Command cmdStart = new CardCommandQueue.Command(COMMAND_CUT_RECORD, CardRecorderCommand.cmdStartRecord());
        byte statusSeq = cmdStatus.cmd[4];
        byte[][] toCut = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_RECORDING}};
        byte[][] toStart1 = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_IDLE}};
        byte[][] toStart2 = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_PAUSED}};
        cmdStatus.retryCount(1).addConditionNext(toCut, cmdCut)
                .addConditionNext(toStart1, cmdStart)
                .addConditionNext(toStart2, cmdStart);
        byte cutSeq = cmdCut.cmd[4];
        cmdCut.addConditionNext(new byte[][]{{CardRecorderCommand.CMD_CUT_RECORD, cutSeq}}, null);
        byte startSeq = cmdStart.cmd[4];
        byte[][] startEnd = {{CardRecorderCommand.CMD_START_RECORD, startSeq}};
        cmdStart.retryCount(1).addConditionNext(startEnd, null);
        return recordModeForCommand(cmdStatus);
    }

    /**
     * Uses the simultaneous-record status query. It has no next command if that mode is already
     * recording and sends a start command if idle. A second status query always follows the start,
     * and it has no next command whichever of the two states it reports.
     */
    public static CardCommandQueue.Command startSimuRecord() {
        CardCommandQueue.Command cmdStatus = new CardCommandQueue.Command(COMMAND_START_SIMU_RECORD, CardRecorderCommand.cmdGetSimuRecordStatus());
        CardCommandQueue.Command cmdStart = new CardCommandQueue.Command(COMMAND_START_SIMU_RECORD, CardRecorderCommand.cmdStartSimuRecord());
        CardCommandQueue.Command cmdCheckStatus = new CardCommandQueue.Command(COMMAND_START_SIMU_RECORD, CardRecorderCommand.cmdGetSimuRecordStatus());
        byte statusSeq = cmdStatus.cmd[4];
        byte[][] statusEnd = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, statusSeq, CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING}};
        byte[][] toStart = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, statusSeq, CardRecorderCommand.SIMU_RECORD_STATUS_IDLE}};
        cmdStatus.retryCount(1).addConditionNext(statusEnd, null)
                .addConditionNext(toStart, cmdStart);
        byte startSeq = cmdStart.cmd[4];
        cmdStart.addConditionNext(new byte[][]{{CardRecorderCommand.CMD_START_SIMU_RECORD, startSeq}}, cmdCheckStatus)
                .setDefaultNext(cmdCheckStatus); // 开始录音之后，都去判断录音状态，即 cmdCheckStatus
        byte checkSeq = cmdCheckStatus.cmd[4];
        byte[][] checkEnd1 = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, checkSeq, CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING}};
        byte[][] checkEnd2 = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, checkSeq, CardRecorderCommand.SIMU_RECORD_STATUS_IDLE}};
        cmdCheckStatus.retryCount(1).addConditionNext(checkEnd1, null)
                .addConditionNext(checkEnd2, null);
        return recordModeForCommand(cmdStatus);
    }

    /**
     * Mirror of startSimuRecord: stop only if the status query reports recording, then always
     * confirm with a second query that has no next command on idle or recording. It is wrapped in
     * the record-mode switch even though it stops recording.
     */
    public static CardCommandQueue.Command stopSimuRecord() {
        CardCommandQueue.Command cmdStatus = new CardCommandQueue.Command(COMMAND_STOP_SIMU_RECORD, CardRecorderCommand.cmdGetSimuRecordStatus());
        CardCommandQueue.Command cmdStop = new CardCommandQueue.Command(COMMAND_STOP_SIMU_RECORD, CardRecorderCommand.cmdStopSimuRecord());
        CardCommandQueue.Command cmdIdle = new CardCommandQueue.Command(COMMAND_STOP_SIMU_RECORD, CardRecorderCommand.cmdGetSimuRecordStatus());
        byte statusSeq = cmdStatus.cmd[4];
        byte[][] toStop = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, statusSeq, CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING}};
        byte[][] statusEnd = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, statusSeq, CardRecorderCommand.SIMU_RECORD_STATUS_IDLE}};
        cmdStatus.retryCount(1).addConditionNext(toStop, cmdStop)
                .addConditionNext(statusEnd, null);
        byte stopSeq = cmdStop.cmd[4];
        cmdStop.addConditionNext(new byte[][]{{CardRecorderCommand.CMD_STOP_SIMU_RECORD, stopSeq}}, cmdIdle)
                .setDefaultNext(cmdIdle); // 停止录音之后，都去判断录音状态，即 cmdIdle
        byte idleSeq = cmdIdle.cmd[4];
        byte[][] idleEnd1 = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, idleSeq, CardRecorderCommand.SIMU_RECORD_STATUS_IDLE}};
        byte[][] idleEnd2 = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, idleSeq, CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING}};
        cmdIdle.retryCount(1).addConditionNext(idleEnd1, null)
                .addConditionNext(idleEnd2, null);
        return recordModeForCommand(cmdStatus);
    }

    /**
     * 切换到录制模式
     *
     * @param command 切换完成后要执行的命令
     * @return 返回 为了切换到录制模式的 command
     */
    public static CardCommandQueue.Command recordModeForCommand(CardCommandQueue.Command command) {
        // Sub-chain: query the mode, go straight to command if it is record, otherwise set record
        // mode and possibly verify. A record-mode reply or notification jumps to command. A
        // storage-mode reply or notification goes to the set step. The set step has no
        // reply-specific condition: a record-mode notification goes to command, a storage-mode
        // notification has no next command, and anything else falls to the verify query.
        CardCommandQueue.Command cmdMode = new CardCommandQueue.Command(command.name, CardRecorderCommand.cmdGetDeviceMode());
        CardCommandQueue.Command cmdSetRecordMode = new CardCommandQueue.Command(command.name, CardRecorderCommand.cmdSetDeviceMode(CardRecorderCommand.MODE_RECORD));
        CardCommandQueue.Command cmdVerify = new CardCommandQueue.Command(command.name, CardRecorderCommand.cmdGetDeviceMode());
        // Byte 4 of each mode query's frame. The two queries are separate requests, so their
        // conditions use different values.
        byte modeSeq = cmdMode.cmd[4];
        byte[][] modeToCommand = {{CardRecorderCommand.CMD_GET_DEVICE_MODE, modeSeq, CardRecorderCommand.MODE_RECORD}};
        byte[][] modeToSet = {{CardRecorderCommand.CMD_GET_DEVICE_MODE, modeSeq, CardRecorderCommand.MODE_STORAGE}};
        byte verifySeq = cmdVerify.cmd[4];
        byte[][] verifyToCommand = {{CardRecorderCommand.CMD_GET_DEVICE_MODE, verifySeq, CardRecorderCommand.MODE_RECORD}};
        // verifyEnd holds only code and byte 4, so it also covers a record-mode reply.
        // verifyToCommand is added before it so that case has its own condition leading to
        // command.
        byte[][] verifyEnd = {{CardRecorderCommand.CMD_GET_DEVICE_MODE, verifySeq}};
        cmdMode.retryCount(1).addConditionNext(modeToCommand, command)
                .addConditionNext(modeToSet, cmdSetRecordMode)
                .addConditionNext(conditionNotifyRecordMode, command)
                .addConditionNext(conditionNotifyStorageMode, cmdSetRecordMode); // 得到的是存储模式，要设置成录制模式
        cmdSetRecordMode.retryCount(1).responseTimeout(1000L)
                .addConditionNext(conditionNotifyStorageMode, null)
                .addConditionNext(conditionNotifyRecordMode, command) // 设置成功，退到原命令
                .setDefaultNext(cmdVerify); // 否则转到二次验证
        cmdVerify.retryCount(1).responseTimeout(1000L)
                .addConditionNext(verifyToCommand, command)
                .addConditionNext(verifyEnd, null)
                .addConditionNext(conditionNotifyRecordMode, command) // 已经成功切换到录制模式, 转到原命令继续执行
                .addConditionNext(conditionNotifyStorageMode, null);
        // Returns the mode query as head. Callers must enqueue this, not command, or the mode
        // check is skipped.
        return cmdMode;
    }

    /**
     * 切换到存储模式
     *
     * @param command 切换完成后要执行的命令
     * @return 返回 为了切换到存储模式的 command
     */
    public static CardCommandQueue.Command storageModeForCommand(CardCommandQueue.Command command) {
        // Sub-chain that moves the device to storage mode before command. From storage mode it
        // goes straight to command. From record mode it first checks that neither normal nor
        // simultaneous recording is active; either active state has no next command, so the mode
        // is never switched mid-recording. Example: in record mode, status idle, simultaneous
        // status idle, the chain runs mode query, record status, simultaneous status, set storage
        // mode, then command once a storage-mode notification arrives.
        CardCommandQueue.Command cmdMode = new CardCommandQueue.Command(command.name, CardRecorderCommand.cmdGetDeviceMode());
        CardCommandQueue.Command cmdStatus = new CardCommandQueue.Command(command.name, CardRecorderCommand.cmdGetRecordStatus());
        CardCommandQueue.Command cmdSimuStatus = new CardCommandQueue.Command(command.name, CardRecorderCommand.cmdGetSimuRecordStatus());
        CardCommandQueue.Command cmdSetStorageMode = new CardCommandQueue.Command(command.name, CardRecorderCommand.cmdSetDeviceMode(CardRecorderCommand.MODE_STORAGE));
        CardCommandQueue.Command cmdVerify = new CardCommandQueue.Command(command.name, CardRecorderCommand.cmdGetDeviceMode());
        byte modeSeq = cmdMode.cmd[4];
        byte[][] modeToStatus = {{CardRecorderCommand.CMD_GET_DEVICE_MODE, modeSeq, CardRecorderCommand.MODE_RECORD}};
        byte[][] modeToCommand = {{CardRecorderCommand.CMD_GET_DEVICE_MODE, modeSeq, CardRecorderCommand.MODE_STORAGE}};
        // Recording, paused and simultaneous-recording notifications have no next command at every
        // step of this sub-chain. A storage-mode notification jumps to command from any step that
        // can still reach it.
        cmdMode.retryCount(1).addConditionNext(modeToStatus, cmdStatus)
                .addConditionNext(modeToCommand, command)
                .addConditionNext(conditionNotifyRecordMode, cmdStatus)
                .addConditionNext(conditionNotifyStorageMode, command)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null);
        byte statusSeq = cmdStatus.cmd[4];
        byte[][] statusEnd1 = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_RECORDING}};
        byte[][] statusEnd2 = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_PAUSED}};
        byte[][] statusToSimu = {{CardRecorderCommand.CMD_GET_RECORD_STATUS, statusSeq, CardRecorderCommand.RECORD_STATUS_IDLE}};
        // Recording or paused replies have no next command; only an idle reply leads on, to the
        // simultaneous-record status check.
        cmdStatus.retryCount(1).addConditionNext(statusEnd1, null)
                .addConditionNext(statusEnd2, null)
                .addConditionNext(statusToSimu, cmdSimuStatus)
                .addConditionNext(conditionNotifyStorageMode, command)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null);
        byte simuSeq = cmdSimuStatus.cmd[4];
        byte[][] simuEnd = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, simuSeq, CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING}};
        byte[][] simuToSet = {{CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS, simuSeq, CardRecorderCommand.SIMU_RECORD_STATUS_IDLE}};
        // Only a simultaneous-record idle reply leads to the set-storage-mode command; a
        // simultaneous-recording reply has no next command.
        cmdSimuStatus.retryCount(1).addConditionNext(simuEnd, null)
                .addConditionNext(simuToSet, cmdSetStorageMode)
                .addConditionNext(conditionNotifyStorageMode, command)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null);
        // Like the record-mode set step, this has no reply-specific condition. It depends on a
        // storage-mode notification to reach command, and otherwise falls to the verify query by
        // default.
        cmdSetStorageMode.retryCount(1).responseTimeout(1000L)
                .addConditionNext(conditionNotifyStorageMode, command) // 设置成功，退到 command
                .addConditionNext(conditionNotifyRecordMode, null)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null)
                .setDefaultNext(cmdVerify); // 否则转到二次验证
        byte verifySeq = cmdVerify.cmd[4];
        // A verify reply still showing record mode has no next command; only storage mode
        // continues into command.
        byte[][] verifyEnd = {{CardRecorderCommand.CMD_GET_DEVICE_MODE, verifySeq, CardRecorderCommand.MODE_RECORD}};
        byte[][] verifyToCommand = {{CardRecorderCommand.CMD_GET_DEVICE_MODE, verifySeq, CardRecorderCommand.MODE_STORAGE}};
        cmdVerify.retryCount(1).responseTimeout(1000L)
                .addConditionNext(verifyEnd, null)
                .addConditionNext(verifyToCommand, command)
                .addConditionNext(conditionNotifyStorageMode, command) // 已经成功切换到存储模式, 转到原命令继续执行
                .addConditionNext(conditionNotifyRecordMode, null)
                .addConditionNext(conditionNotifyRecording, null)
                .addConditionNext(conditionNotifyRecordPause, null)
                .addConditionNext(conditionNotifySimuRecording, null);
        return cmdMode;
    }

    // 设备通知对应的跳转条件
    private static final byte[][] conditionNotifyStorageMode = {{CardRecorderCommand.CMD_NOTIFY_DEVICE_MODE, CardRecorderCommand.MODE_STORAGE}};
    /**
     * These patterns hold a notification code and a value with no byte-4 value, so they match a
     * notification whatever request is pending. The arrays are shared by reference by every chain
     * built here, so changing an element would change matching in all of them.
     */
    private static final byte[][] conditionNotifyRecordMode = {{CardRecorderCommand.CMD_NOTIFY_DEVICE_MODE, CardRecorderCommand.MODE_RECORD}};
    private static final byte[][] conditionNotifyRecording = {{CardRecorderCommand.CMD_NOTIFY_RECORD_STATUS, CardRecorderCommand.RECORD_STATUS_RECORDING}};
    private static final byte[][] conditionNotifyRecordPause = {{CardRecorderCommand.CMD_NOTIFY_RECORD_STATUS, CardRecorderCommand.RECORD_STATUS_PAUSED}};
    /**
     * Used only by the stop step of stopRecord.
     */
    private static final byte[][] conditionNotifyRecordIdle = {{CardRecorderCommand.CMD_NOTIFY_RECORD_STATUS, CardRecorderCommand.RECORD_STATUS_IDLE}};
    private static final byte[][] conditionNotifySimuRecording = {{CardRecorderCommand.CMD_NOTIFY_SIMU_RECORD_STATUS, CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING}};
    private static final byte[][] conditionNotifySimuIdle = {{CardRecorderCommand.CMD_NOTIFY_SIMU_RECORD_STATUS, CardRecorderCommand.SIMU_RECORD_STATUS_IDLE}};
    /**
     * These two hold only the notification code, so any battery-level or battery-status
     * notification matches them, whatever its value.
     */
    private static final byte[][] conditionNotifyBatteryLevel = {{CardRecorderCommand.CMD_NOTIFY_BATTERY_LEVEL}};
    private static final byte[][] conditionNotifyBatteryStatus = {{CardRecorderCommand.CMD_NOTIFY_BATTERY_STATUS}};
}
