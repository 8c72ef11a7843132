package pl.pw.edek.adapter.protocol;

/**
 * D-CAN Mode 4 protocol: adapter and CAN setup sequence with an unlimited data
 * length for CAF on.
 */
public class ElmDCanMode4Protocol extends ElmDCanMode2Protocol {

	public static final String[] INIT_COMMANDS = { "ATD",
			"ATE0",
			"ATS0",
			"ATL0",
			"ATAL",
			"ATAT0",
			 "ATH1",
			 "ATPB C101",
			 "ATCRA 612",
			 "ATSH 6F1",
			 "ATFC SH6F1",
			 "ATFCSD 1230FF00",
			 "ATFC SM1",
			 "ATCEA 12",
			 "ATCM 600",
	
			 "ATCF 600", 
			 "ATSP B", "ATBI", "ATAT0"	};

	@Override
	protected String[] getInitCommands() {
		return INIT_COMMANDS;
	}

	/**
	 * Integer.MAX_VALUE means no data length in this mode is over the CAF-on limit.
	 */
	@Override
	public int getMaxDataLenForCafOn() {
		return Integer.MAX_VALUE;
	}
}
