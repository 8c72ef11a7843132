/*
 * Builds a request whose commands are generated from byte templates once parameter values are
 * known. The builder collects an address, one or more templates and an ordered list of parameters.
 * setParametersValues turns the address and the parameter values into byte fragments and formats
 * every template with them, so the command list depends on the last values supplied.
 */
package pl.pw.edek.interf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class ParametrizedJobRequest extends JobRequest {

	private List<JobParameter> params = Collections.EMPTY_LIST;
	private List<CommandTemplate> templates;
	private int addr;

	public ParametrizedJobRequest(Builder builder) {
		super(builder);
		this.templates = builder.templates;
		this.addr = builder.addr;
		this.params = builder.params;
	}

	/**
	 * Returns a new list of the parameters without a predefined value, in declaration order. This
	 * is the order in which setParametersValues consumes caller values.
	 */
	public List<JobParameter> getRequiredParams() {

		List<JobParameter> specs = new ArrayList<>();
		for (JobParameter param : params) {
			if (!param.isPredefined()) {
				specs.add(param);
			}
		}
		return specs;
	}

	@Override
	public void setParametersValues(double... values) {

		if (values == null) {
			throw new IllegalArgumentException("No parameters specified");
		}

		// Slot 0 holds the address and slot k holds the k-th parameter, so a template fragment
		// reference of k means the k-th added parameter.
		byte[][] refs = new byte[params.size() + 1][];

		byte[] addrBytes = HexString.toByteArray(addr);
		refs[0] = addrBytes;
		int i = 0;
		int j = 0;
		for (JobParameter param : params) {

			double value;
			// Predefined parameters do not consume input. For example, with params [fixed 5, free
			// A, free B] and values (1, 2), slots 1 to 3 become format(5), format(1) and
			// format(2). Extra values are ignored, and too few values throw.
			if (param.isPredefined()) {
				value = param.getPredefinedValue();
			} else {
				if (i > values.length - 1) {
					throw new IllegalArgumentException("Incorrect number of input values");
				}
				value = values[i++];
			}
			refs[++j] = param.getSpecification().format(value);
		}

		// The command list is emptied and rebuilt, so repeated calls replace the commands instead
		// of appending, and there is one command per template in template order.
		getCmds().clear();
		for (CommandTemplate template : templates) {
			byte[] s = template.format(refs);
			getCmds().add(s);
		}

	}

	public static class Builder extends JobRequest.Builder {

		private List<CommandTemplate> templates;
		private int addr;
		protected List<JobParameter> params;

		/**
		 * The first template is required. The base builder gets an empty byte array because real
		 * commands only exist after the values are set.
		 */
		public Builder(Ecu.JobRequestType jobRequestType, CommandTemplate cmd, int addr) {
			super(jobRequestType, new byte[0]);
			this.addr = addr;
			templates = new ArrayList<>();
			templates.add(cmd);
			params = new ArrayList<>();
		}

		public Builder addParam(JobParameter param) {
			params.add(param);
			return this;
		}

		public Builder addTemplate(CommandTemplate template) {
			templates.add(template);
			return this;
		}

		/**
		 * The inherited builder methods are overridden only to return this Builder, so chained
		 * calls can still reach addParam and addTemplate.
		 */
		@Override
		public Builder addCmd(byte[] cmd) {
			super.addCmd(cmd);
			return this;
		}

		@Override
		public Builder minResponseLength(int minResponseLength) {
			super.minResponseLength(minResponseLength);
			return this;
		}

		@Override
		public Builder addRelatedDataRequests(EcuDataParameter relatedDataRequest) {
			super.addRelatedDataRequests(relatedDataRequest);
			return this;
		}

		@Override
		public ParametrizedJobRequest build() {
			return new ParametrizedJobRequest(this);
		}
	}
}
