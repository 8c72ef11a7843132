/*
 * Describes one ECU job: type, command bytes, optional before and clean-up commands, minimum
 * response length, related data requests and delay. Built either through the public constructors
 * or through the nested Builder, whose lists pass into the built request; Lombok adds getters,
 * equals, hashCode and toString.
 */
package pl.pw.edek.interf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;

@Getter
@EqualsAndHashCode
@ToString
public class JobRequest {

    protected Ecu.JobRequestType requestType;

    //action
    protected List<byte[]> cmds;
    protected byte[] cleanUpCmd;  
    protected byte[] beforeCmd;  
	protected long cleanUpAfterMs;
    protected boolean cleanOmissionAllowed;

    //parameters
    protected int minResponseLength = 3;
    /**
     * Hook that ignores its arguments here; subclasses taking values override it.
     */
    public void setParametersValues(double... parameters) {
    	//by default - do nothing
	}

    //related values
    protected List<EcuDataParameter> relatedDataRequests = Collections.emptyList();

    /**
     * Only the Builder path sets it; the public constructors leave 0.
     */
    private int delayMs;

    /**
     * Leaves cmds null and minResponseLength at 3, so getCmd returns null.
     */
    public JobRequest(Ecu.JobRequestType requestType) {
    	super();
		this.requestType = requestType;
	}

	/**
	 * Copies the arrays into a new list; with none given, getCmd throws IndexOutOfBoundsException.
	 */
	public JobRequest(Ecu.JobRequestType requestType, int minResponseLength, byte[]... cmds) {
		this(requestType);
		this.minResponseLength = minResponseLength;
		this.cmds = new ArrayList<>();
		for (byte[] b: cmds) {
			this.cmds .add(b);
		}
	}
	
    public String getName() {
        return requestType.getName();
    }

    public String getInfo() {
        return requestType.getInfo();
    }

    /**
     * Returns only the first command; the rest stay in getCmds.
     */
    public byte[] getCmd() {
    	return cmds == null? null: cmds.get(0);
    }
    
	/**
	 * Shares the builder's lists instead of copying them, so addCmd after build also changes this
	 * request.
	 */
	public JobRequest(Builder b) {
		this.requestType = b.requestType;
		this.minResponseLength  = b.minResponseLength;
		this.cmds = b.cmds;
		this.cleanUpCmd = b.cleanUpCmd;
		this.beforeCmd = b.beforeCmd;
		this.cleanUpAfterMs = b.cleanUpAfterMs;
		this.cleanOmissionAllowed = b.cleanOmissionAllowed;
		this.relatedDataRequests  = b.relatedDataRequests;
		this.delayMs = b.delayMs;
	}
	
	public static class Builder {
	    private Ecu.JobRequestType requestType;
	    private List<byte[]> cmds;
		private byte[] cleanUpCmd;  
		private byte[] beforeCmd;  
		private long cleanUpAfterMs;
	    private boolean cleanOmissionAllowed;
	    /**
	     * Defaults to 4, unlike the field default of 3, so new Builder(type, cmd).build() gives 4.
	     */
	    private int minResponseLength = 4;
	    private List<EcuDataParameter> relatedDataRequests;
	    private int delayMs;
	    
		/**
		 * Mutable empty lists let addCmd and addRelatedDataRequests append.
		 */
		public Builder(Ecu.JobRequestType requestType) {
			super();
			this.requestType = requestType;
			this.cmds = new ArrayList<>();
			this.relatedDataRequests = new ArrayList<>();
		}
		
		public Builder(Ecu.JobRequestType requestType, byte[] cmd) {
			this(requestType);
			this.cmds .add(cmd);
		}
		
		/**
		 * Adds cmd via the chained constructors, then replaces the default 4.
		 */
		public Builder(Ecu.JobRequestType requestType, int minResponseLength, byte[] cmd) {
			this(requestType, cmd);
			this.minResponseLength  = minResponseLength;
			
		}
		
		public Builder addCmd(byte[] cmd) {
			this.cmds.add(cmd);
			return this;
		}
		
		public Builder cleanUpCmd(byte[] cleanUpCmd) {
			this.cleanUpCmd = cleanUpCmd;
			return this;
		}
		
		public Builder beforeCmd(byte[] beforeCmd) {
			this.beforeCmd = beforeCmd;
			return this;
		}
		
		public Builder setCleanUpAfterMs(long cleanUpAfterMs) {
			this.cleanUpAfterMs = cleanUpAfterMs;
			return this;
		}

		public Builder cleanOmissionAllowed(boolean cleanOmissionAllowed) {
			this.cleanOmissionAllowed = cleanOmissionAllowed;
			return this;
		}

		public Builder minResponseLength(int minResponseLength) {
			this.minResponseLength = minResponseLength;
			return this;
		}

		public Builder addRelatedDataRequests(EcuDataParameter param) {
			this.relatedDataRequests.add(param);
			return this;
		}
		
		public Builder delayMs(int delayMs) {
			this.delayMs = delayMs;
			return this;
		}

		public JobRequest build() {
			return new JobRequest(this);
		}
	}
}
