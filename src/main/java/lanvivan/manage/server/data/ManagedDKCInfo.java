package lanvivan.manage.server.data;

/**
 * A storage system (DKC) that the manage server has registered.
 */
public class ManagedDKCInfo {

	/** The status of a DKC whose Storage Navigator may be used. */
	public static final int STATUS_READY = 1;

	private final String dkcId;
	private final String serialNum;
	private final int status;

	public ManagedDKCInfo(String dkcId, String serialNum, int status) {
		this.dkcId = dkcId;
		this.serialNum = serialNum;
		this.status = status;
	}

	public String getDkcId() {
		return dkcId;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public int getStatus() {
		return status;
	}
}
