/*
 * Runs the LaunchTabs scenario once and compares every line the probe wrote, in order, against one
 * expected list. For each of the two launch types, the expected lines cover the type and its tabs,
 * the validation messages, and the attributes read back after saving. They end with what the
 * reopened tabs load. Any extra, missing or reordered line fails the comparison.
 */
package com.calvitro.egui.tests;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The job "edit an MPD launch configuration": both MPD launch types show their tabs in the debug
 * launch dialog; the fields load, validate with the tabs' own messages and save to the attributes
 * that MpdLaunchUtils reads.
 */
public class LaunchTabsTest {

	@Test
	public void tabsLoadValidateAndSave() throws Exception {
		// The path must exist and be an absolute file for "valid simulator: ok". It also comes
		// back in ATTR_PROGRAM_NAME and in the loaded line.
		String simulator = Ide.ROOT.resolve("stubs/mpd/bin/platform.exe").toString();
		Ide ide = new Ide("LaunchTabs");
		List<String> seen = ide.run("LaunchTabs", Map.of("SIMULATOR", simulator));
		// The simulator port must be in 1-65535 and the MI port in 0-65535, so 70000 fails. Port
		// 5000 is read back for the Connect type and 7000 for the OVPsim type.
		assertEquals(List.of(
				"type com.calvitro.egui.mpd.core.connectToOVPSimLaunch Connect to OVPsim public true debug true",
				"tabs MPD Debugger, Source, Common",
				"valid default: MPD Debugger Specified simulator port is not a valid port in the range 1-65535",
				"valid mi port 70000: MPD Debugger Specified MI port is not a valid port in the range 0-65535",
				"valid set: ok",
				"MpdLaunchUtils.getSimHost simhost",
				"MpdLaunchUtils.getSimPort 5000",
				"MpdLaunchUtils.isAutoMiPort false",
				"MpdLaunchUtils.getMiPort 6000",
				"MpdLaunchUtils.isLogOutputOn true",
				"MpdLaunchUtils.getMpdLogFile mpd.log",
				"MpdLaunchUtils.isUseSimCwd true",
				"type com.calvitro.egui.mpd.core.connectToOVPSimLaunch Connect to OVPsim public true debug true",
				"tabs MPD Debugger, Source, Common",
				"loaded host simhost port 5000",
				"type com.calvitro.egui.mpd.core.OVPSimLaunch OVPsim Simulation public true debug true",
				"tabs Simulator, Project, Environment, MPD Debugger, Source, Common",
				"valid default: Simulator Simulator not specified",
				"valid relative: Simulator Simulator must be an absolute path",
				"valid missing: Simulator Simulator does not exist",
				"valid directory: Simulator Selected Simulator must be a file",
				"valid simulator: ok",
				"valid project: Project Project does not exist",
				"valid set: ok",
				"ATTR_PROGRAM_NAME " + simulator,
				"DEBUGGER_START_MODE run",
				"MpdLaunchUtils.isAutoSimPort false",
				"MpdLaunchUtils.getSimPort 7000",
				"MpdLaunchUtils.getSimPortFile /tmp/rsp.port",
				"MpdLaunchUtils.isUseSimCwd false",
				"MpdLaunchUtils.isNewUi false",
				"type com.calvitro.egui.mpd.core.OVPSimLaunch OVPsim Simulation public true debug true",
				"tabs Simulator, Project, Environment, MPD Debugger, Source, Common",
				"loaded simulator " + simulator + " port 7000"), seen);
		// The workspace log must hold no error-severity entries after the run.
		assertEquals(List.of(), ide.logErrors());
	}
}
