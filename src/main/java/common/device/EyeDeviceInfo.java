/*
 * One camera's record, with its name, address, login, channel and alarm settings and device
 * identity, kept as plain fields with getters and setters. EyeDeviceManager keys records by
 * deviceName and copies every field except status to and from JSON, so a record loaded from the
 * store always starts with status 0.
 */
package common.device;

public class EyeDeviceInfo {
	/**
	 * String fields start as empty strings, so the name and host comparisons in EyeDeviceManager
	 * do not meet null unless a setter was given it.
	 */
	private String deviceName = "";
	private String host = "";
	private int port;
	private String UID = "";
	private String user = "";
	private String password = "";
	/**
	 * Kept as a byte: toJSON stores it widened to an int, and fromJSON casts the stored int back.
	 */
	private byte chanTotal;
	private int chanDefault;
	private int alarmOpen;
	private int alarmCount;
	private String companyID = "";
	private String did = "";
	private String deviceInfo = ""; // "companyId|deviceId|deviceName" read from the device
	private int veri;
	private int version;
	private int status; // -1 checking, 1 online, 0 offline

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUID() {
		return UID;
	}

	public void setUID(String UID) {
		this.UID = UID;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public byte getChanTotal() {
		return chanTotal;
	}

	public void setChanTotal(byte chanTotal) {
		this.chanTotal = chanTotal;
	}

	public int getChanDefault() {
		return chanDefault;
	}

	public void setChanDefault(int chanDefault) {
		this.chanDefault = chanDefault;
	}

	public int getAlarmOpen() {
		return alarmOpen;
	}

	public void setAlarmOpen(int alarmOpen) {
		this.alarmOpen = alarmOpen;
	}

	public int getAlarmCount() {
		return alarmCount;
	}

	public void setAlarmCount(int alarmCount) {
		this.alarmCount = alarmCount;
	}

	public String getCompanyID() {
		return companyID;
	}

	public void setCompanyID(String companyID) {
		this.companyID = companyID;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public int getVeri() {
		return veri;
	}

	public void setVeri(int veri) {
		this.veri = veri;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
