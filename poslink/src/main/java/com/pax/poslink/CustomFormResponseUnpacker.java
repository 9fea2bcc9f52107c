/*
 * Maps a custom-form response's command code to a parser that fills a CustomFormResponse from the
 * split response fields. unpack checks the field count and the command, copies the result code and
 * text from fields 2 and 3, and runs the command's parser only when a fifth field exists. The D01,
 * D03 and D07 parsers each store field 4 in one response field once ExtDataHelper.checkLength
 * passes, while D05 stores nothing.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ExtDataHelper;
import com.pax.poslink.internal.ResponseParser;

import java.util.HashMap;
import java.util.Map;

final class CustomFormResponseUnpacker {
	private static final Map<String, ResponseParser<CustomFormResponse>> parsers = new HashMap<String, ResponseParser<CustomFormResponse>>() {
		{
			put("D01", new FormListParser());
			put("D03", new VarListParser());
			put("D05", new NoOpParser());
			put("D07", new RunFormResultParser());
		}
	};

	public static int unpack(final String command, final String[] fields, final CustomFormResponse response) {
		// With fewer than four fields there is no result text, so -1 is returned before the
		// response is written.
		if (fields.length < 4) {
			return -1;
		}

		// An unrecognised command returns -1001 and leaves the response untouched.
		if (!parsers.containsKey(command)) {
			return -1001;
		}

		response.ResultCode = fields[2];
		response.ResultTxt = fields[3];
		// Exactly four fields counts as success with only the code and text set.
		if (fields.length == 4) {
			return 0;
		}
		return parsers.get(command).parse(fields, response);
	}

	static final class FormListParser implements ResponseParser<CustomFormResponse> {
		@Override
		public final int parse(final String[] fields, final CustomFormResponse response) {
			int ret = ExtDataHelper.checkLength(fields);
			if (ret < 0) {
				return ret;
			}
			response.FormList = fields[4];
			return 0;
		}
	}

	static final class VarListParser implements ResponseParser<CustomFormResponse> {
		@Override
		public final int parse(final String[] fields, final CustomFormResponse response) {
			int ret = ExtDataHelper.checkLength(fields);
			if (ret < 0) {
				return ret;
			}
			response.VarList = fields[4];
			return 0;
		}
	}

	static final class NoOpParser implements ResponseParser<CustomFormResponse> {
		@Override
		public final int parse(final String[] fields, final CustomFormResponse response) {
			return 0;
		}
	}

	static final class RunFormResultParser implements ResponseParser<CustomFormResponse> {
		@Override
		public final int parse(final String[] fields, final CustomFormResponse response) {
			int ret = ExtDataHelper.checkLength(fields);
			if (ret < 0) {
				return ret;
			}
			response.RunFormResult = fields[4];
			return 0;
		}
	}
}
