package cn.fensadex.monitor;

/**
 * Storage card state and recording settings. Capacity is in bytes and time in hours. Each weekday
 * has three schedule values.
 */
public class CardBean
{
	// 卡格式化后的总容量(以Byte为单位)
	protected long total; 
	
	// 卡剩余的空闲空间(以Byte为单位)
	protected long free; 
	
	// 剩余的可录像时间(以小时为单位)
	protected int  timer; 
	
	// 卡开关状态: 0-关, 
	// 1-Bit0: 有卡在位, 2-Bit1: 可录像, 4-Bit2: 可录像(加密卡),
	// 0x10-Bit4: 录像中, 
	protected int  status; 
	
	// 卡容量: 4:4G; 8:8G; 16:16G; 32:32G; 64:64G; 128:128G; 大于127G加密卡(128本身无法区分); 
	protected int  size; 
	
	// 遮挡报警
	protected int cover_enable;
	
	// 延时录像
	protected int time_enable;
	
	// 计划录像
	// MON TUE WED THU FRI SAT SUN
	protected int schedule_mon_0, schedule_mon_1, schedule_mon_2;
	protected int schedule_tue_0, schedule_tue_1, schedule_tue_2;
	protected int schedule_wed_0, schedule_wed_1, schedule_wed_2;
	protected int schedule_thu_0, schedule_thu_1, schedule_thu_2;
	protected int schedule_fri_0, schedule_fri_1, schedule_fri_2;
	protected int schedule_sat_0, schedule_sat_1, schedule_sat_2;
	protected int schedule_sun_0, schedule_sun_1, schedule_sun_2;
}
