/*
 * Passes literal MI reply lines through MIParser into the -mpd-* result classes and checks the
 * fields they expose. reply() builds an MIOutput from a result record alone; the Tcl test builds
 * its own output because that parser reads console stream records. ERROR is a shared failed reply
 * used to check that parsers give an empty array or null rather than throwing. Processor is a
 * minimal IMpdContainerDMContext identified by its hierarchical name, for the tools parser, which
 * matches the processors named in a reply against the contexts it is given.
 */
package com.calvitro.egui.mpd.service.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvitro.egui.mpd.service.IMpdProcesses.IMpdContainerDMContext;
import com.calvitro.egui.mpd.service.IMpdTools.IApplicability;
import com.calvitro.egui.mpd.service.IMpdTools.IArgumentApplicability;
import com.calvitro.egui.mpd.service.IMpdTools.IArgumentInfo;
import com.calvitro.egui.mpd.service.IMpdTools.ICommandInfo;
import com.calvitro.egui.mpd.service.command.MpdListProcessorInfo.ProcessorInfo;
import com.calvitro.egui.mpd.service.command.output.MpdBreakInsertInfo;
import com.calvitro.egui.mpd.service.command.output.MpdBreakListInfo;
import com.calvitro.egui.mpd.service.command.output.MpdBreakpoint;
import com.calvitro.egui.mpd.service.command.output.MpdTclGetInstalledCommandsInfo;
import com.calvitro.egui.mpd.service.command.output.MpdToolsListCommandsInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.MIParser;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.junit.Test;

/**
 * The parsers of the -mpd-* replies, fed with the replies of the mpd stand-in to its platform
 * description (stubs/mpd/platform.json), parsed by the MI parser.
 */
public class MpdRepliesTest {

	/**
	 * Escaped twice: once for Java and once for the MI string, so the message holds quoted
	 * processor names.
	 */
	private static final String ERROR = "^error,msg=\"No processor \\\"top/dsp\\\".\"";

	private static MIOutput reply(String line) {
		// Token prefixes such as "5^done" are accepted by the parser and do not affect the parsed
		// results.
		return new MIOutput((MIResultRecord) MIParser.parseLine(line), new MIOOBRecord[0]);
	}

	private static class Processor extends AbstractDMContext implements IMpdContainerDMContext {
		private final String fName;

		Processor(String name) {
			// No parents, so equality depends only on the class, the session and the name.
			super("test", new IDMContext[0]);
			fName = name;
		}

		@Override public String getProcessorName() { return fName; }
		/**
		 * Takes the text after the last '/': "top/uart0" gives "uart0"; a name without '/' is
		 * returned whole, since -1 + 1 is 0.
		 */
		@Override public String getProcessorLeafName() { return fName.substring(fName.lastIndexOf('/') + 1); }
		/**
		 * The group id is the name here; the tests do not compare group ids of these contexts.
		 */
		@Override public String getGroupId() { return fName; }
		@Override public boolean equals(Object obj) { return baseEquals(obj) && ((Processor) obj).fName.equals(fName); }
		/**
		 * The hash comes only from the name, which is enough for equal contexts and needed for the
		 * Set.of comparisons below.
		 */
		@Override public int hashCode() { return fName.hashCode(); }
	}

	@Test
	public void processorsKeepTheirHierarchicalNamesAndTheCurrentOneIsNamedAlike() {
		ProcessorInfo[] processors = new MpdListProcessorInfo(reply("5^done,mpd-list-processor-info=["
				+ "{name=\"top/cluster0/cpu0\",id=\"1\",group-id=\"1\",pse=\"0\",type=\"or1k\",variant=\"generic\",icount=\"0\",mode=\"supervisor\",exception=\"none\",endian=\"big\",address-size=\"4\",addressable-size=\"1\"},"
				+ "{name=\"top/cluster0/cpu1\",id=\"2\",group-id=\"2\",pse=\"0\",type=\"or1k\",variant=\"generic\",icount=\"0\",mode=\"user\",exception=\"none\",endian=\"big\",address-size=\"4\",addressable-size=\"1\"},"
				+ "{name=\"top/uart0\",id=\"3\",group-id=\"3\",pse=\"1\",type=\"pse\",variant=\"uart16550\",icount=\"1532\",mode=\"pse\",exception=\"none\",endian=\"little\",address-size=\"4\",addressable-size=\"1\"}]"))
				.getProcessorInfos();
		// Three processors in reply order; the third is the peripheral with pse "1".
		assertEquals(3, processors.length);
		assertEquals("top/cluster0/cpu1", processors[1].getName());
		assertEquals("2", processors[1].getId());
		assertEquals("2", processors[1].getGroupId());
		assertEquals("1", processors[2].getPse());
		assertEquals("little", processors[2].getEndian());
		// The instruction count stays the string "1532" and is not converted to a number.
		assertEquals("1532", processors[2].getIcount());
		assertEquals("uart16550", processors[2].getVariant());

		// The processor that stopped is found among the listed ones by its name.
		MpdContextInfo context = new MpdContextInfo(reply("7^done,mpd-context-info={processor=\"top/cluster0/cpu1\",id=\"2\",group-id=\"2\"}"));
		// The current processor is reported by the same hierarchical name as in the list, so a
		// string match finds it.
		assertEquals(processors[1].getName(), context.getProcessor());

		// A failed list gives an empty array, not null.
		assertEquals(0, new MpdListProcessorInfo(reply(ERROR)).getProcessorInfos().length);
		assertNull(new MpdContextInfo(reply(ERROR)).getProcessor());
	}

	@Test
	public void connectionRegistersAndEvents() {
		MpdConnectionInfoInfo connection = new MpdConnectionInfoInfo(reply("^done,mpd-connection-info={mpd-hostname=\"vm\","
				+ "mpd-pid=\"29503\",mpd-exec=\"mpd.exe\",host-hostname=\"vm\",host-pid=\"29351\",host-exec=\"platform.exe\",platform=\"demo-cluster\"}"));
		// The pids are quoted strings in the reply and come back as ints: "29351" becomes 29351.
		assertEquals(29351, connection.getHostPid());
		assertEquals(29503, connection.getMpdPid());
		// Both hostnames are "vm" in this reply.
		assertEquals(connection.getMpdHostname(), connection.getHostHostname());
		assertEquals("demo-cluster", connection.getPlatform());

		// Group names keep their reply order.
		assertArrayEquals(new String[] { "core", "status" }, new MpdListRegisterGroupsInfo(
				reply("^done,mpd-list-register-groups={groups=[\"core\",\"status\"]}")).getRegisterGroups());
		assertArrayEquals(new String[] { "r0", "r1", "r2", "r3", "pc" }, new MpdListRegisterGroupNamesInfo(
				reply("^done,mpd-list-register-group-names={members=[\"r0\",\"r1\",\"r2\",\"r3\",\"pc\"]}")).getRegisterGroupNames());
		// Values are kept as the reply's hex strings, in reply order.
		MpdRegisterValue[] values = new MpdListRegisterGroupValuesInfo(reply("^done,mpd-list-register-group-values="
				+ "{members=[{name=\"sr\",value=\"0x00008001\"},{name=\"cycles\",value=\"0x00000000\"}]}")).getRegisterGroupValues();
		assertEquals(2, values.length);
		assertEquals("cycles", values[1].getName());
		assertEquals("0x00008001", values[0].getValue());

		assertArrayEquals(new String[] { "top/uart0/lcr/write", "top/uart0/rbr/read", "top/uart0/irq" }, new MpdListEventsInfo(
				reply("^done,mpd-list-events=[\"top/uart0/lcr/write\",\"top/uart0/rbr/read\",\"top/uart0/irq\"]")).getEvents());
		// An error reply gives an empty event array.
		assertEquals(0, new MpdListEventsInfo(reply(ERROR)).getEvents().length);
	}

	@Test
	public void eventPointsAreReadFromInsertAndListReplies() {
		// The same event point tuple is reused in the insert reply and in the list reply; it has a
		// path and a processor instead of an address.
		String eventPoint = "{number=\"1\",type=\"eventpoint\",disp=\"keep\",enabled=\"y\",path=\"top/uart0/irq\","
				+ "processor=\"top/uart0\",ignore=\"2\",thread-groups=[\"3\"],times=\"0\",original-location=\"top/uart0/irq\"}";
		MIBreakpoint[] inserted = new MpdBreakInsertInfo(reply("8^done,bkpt=" + eventPoint)).getMIBreakpoints();
		assertEquals(1, inserted.length);
		// The insert parser builds MpdBreakpoint objects, so the cast holds.
		MpdBreakpoint bp = (MpdBreakpoint) inserted[0];
		assertTrue(bp.isEventPoint());
		assertFalse(bp.isRegWatchPoint());
		assertEquals("top/uart0/irq", bp.getPath());
		assertEquals("top/uart0", bp.getProcessor());
		assertEquals("1", bp.getNumber());
		// ignore "2" is read as the int 2.
		assertEquals(2, bp.getIgnoreCount());
		// thread-groups ["3"] becomes the group ids.
		assertArrayEquals(new String[] { "3" }, bp.getGroupIds());

		// The breakpoints are read from the table's body, where the event point comes first and an
		// ordinary source breakpoint second.
		MIBreakpoint[] listed = new MpdBreakListInfo(reply("^done,BreakpointTable={nr_rows=\"2\",nr_cols=\"6\","
				+ "hdr=[{width=\"7\",alignment=\"-1\",col_name=\"number\",colhdr=\"Num\"}],body=[bkpt=" + eventPoint
				+ ",bkpt={number=\"2\",type=\"breakpoint\",disp=\"keep\",enabled=\"y\",addr=\"0x00001000\",func=\"main\","
				+ "file=\"main.c\",fullname=\"/tmp/main.c\",line=\"12\",thread-groups=[\"1\",\"2\"],times=\"0\",original-location=\"main\"}]}"))
				.getMIBreakpoints();
		assertEquals(2, listed.length);
		assertEquals("top/uart0/irq", ((MpdBreakpoint) listed[0]).getPath());
		assertFalse(((MpdBreakpoint) listed[1]).isEventPoint());
		// The ordinary breakpoint has no processor field, so getProcessor gives null.
		assertNull(((MpdBreakpoint) listed[1]).getProcessor());

		// a register watch point names its register in a field of its own
		MpdBreakpoint reg = (MpdBreakpoint) new MpdBreakInsertInfo(reply("^done,bkpt={number=\"3\",type=\"regwatchpoint\",disp=\"keep\","
				+ "enabled=\"y\",processor=\"top/cluster0/cpu0\",thread-groups=[\"1\"],register=\"pc\",reg_width=\"32\"}")).getMIBreakpoints()[0];
		assertTrue(reg.isRegWatchPoint());
		assertEquals("pc", reg.getRegister());
	}

	@Test
	public void installedTclCommandsAreKeyedByTheirNamesWithoutTheirDescriptions() {
		// The reply is a bare ^done; the command lines arrive as console stream records.
		MpdTclGetInstalledCommandsInfo info = new MpdTclGetInstalledCommandsInfo(new MIOutput((MIResultRecord) MIParser.parseLine("^done"),
				new MIOOBRecord[] { (MIOOBRecord) MIParser.parseLine("~\"        log_set           modifies the log mode\\n\""),
						(MIOOBRecord) MIParser.parseLine("~\"  vlog::log_set     sets the log level for a reportTool\\n\"") }));
		// The key is the short name "log_set", and the one entry is the qualified line with its
		// leading spaces removed; the unqualified line does not appear as an entry.
		assertEquals(Map.of("log_set", List.of("vlog::log_set     sets the log level for a reportTool")), info.getInstalledCommands());
	}

	@Test
	public void toolArgumentsAreJoinedWithTheProcessorsGiven() {
		// Template whose three %s fill in the processor in tclcmd, the level value and the enable
		// value.
		String vlog = "{cmdname=\"log_set\",class=\"logging\",object=\"vlog\",action=\"set\",tclcmd=\"%s/vlog::log_set\",args=["
				+ "{argname=\"level\",help=\"log level (0-4)\",type=\"int32\",class=\"config\",get=\"1\",value=\"%s\"},"
				+ "{argname=\"enable\",help=\"enable logging\",type=\"bool\",class=\"config\",get=\"1\",value=\"%s\"}]}";
		// vlog on cpu0 (level 1, enable 0), vlog on cpu1 (level 3, enable 1), and trace on cpu0
		// alone with an argument whose get is "0".
		String line = "^done,mpd-list-commands=["
				+ "{processor=\"top/cluster0/cpu0\",toolname=\"vlog\",commands=[" + String.format(vlog, "top/cluster0/cpu0", "1", "0") + "]},"
				+ "{processor=\"top/cluster0/cpu1\",toolname=\"vlog\",commands=[" + String.format(vlog, "top/cluster0/cpu1", "3", "1") + "]},"
				+ "{processor=\"top/cluster0/cpu0\",toolname=\"trace\",commands=[{cmdname=\"trace_start\",class=\"tracing\",object=\"trace\","
				+ "action=\"start\",tclcmd=\"top/cluster0/cpu0/trace::trace_start\",args=[{argname=\"all\",help=\"trace every processor\","
				+ "type=\"bool\",class=\"config\",get=\"0\"}]}]}]";
		Processor cpu0 = new Processor("top/cluster0/cpu0");
		Processor cpu1 = new Processor("top/cluster0/cpu1");

		MpdToolsListCommandsInfo info = new MpdToolsListCommandsInfo(reply(line));
		// parse is called after construction with the known contexts; getInfos is read only after
		// this call.
		info.parse(new IMpdContainerDMContext[] { cpu0, cpu1 });
		// The two vlog entries merge into one log_set command that applies to both processors.
		ICommandInfo logSet = info.getInfos().get("log_set");
		assertEquals(Set.of(cpu0, cpu1), logSet.getApplicableContexts());
		Map<String, Map<String, String>> values = new HashMap<>();
		// Builds argument name -> processor name -> display value from every applicability.
		for (Map.Entry<? extends IArgumentInfo, ? extends IArgumentApplicability> arg : logSet.getParameterMap().entrySet()) {
			for (IApplicability applicability : arg.getValue().getApplicabilities().values()) {
				values.computeIfAbsent(arg.getKey().getName(), k -> new HashMap<>())
						.put(applicability.getArgumentApplicabilityKey().getContext().getProcessorName(), applicability.getDisplayValue());
				if (arg.getKey().getName().equals("enable")) {
					// mpd reports booleans as 0 and 1
					assertEquals(applicability.getDisplayValue().equals("1"), applicability.getBooleanValue());
				}
			}
		}
		// Each processor keeps its own value: level 1 on cpu0 and 3 on cpu1.
		assertEquals(Map.of("top/cluster0/cpu0", "1", "top/cluster0/cpu1", "3"), values.get("level"));
		assertEquals(Map.of("top/cluster0/cpu0", "0", "top/cluster0/cpu1", "1"), values.get("enable"));
		// trace_start has the single argument "all", whose get="0" makes it not gettable.
		IArgumentInfo all = info.getInfos().get("trace_start").getParameterMap().keySet().iterator().next();
		assertFalse(all.isGettable());

		// Tools of processors that were not given are left out.
		MpdToolsListCommandsInfo onlyCpu1 = new MpdToolsListCommandsInfo(reply(line));
		// Only cpu1 is given, so trace, which only cpu0 had, is dropped, and log_set applies to
		// cpu1 alone.
		onlyCpu1.parse(new IMpdContainerDMContext[] { cpu1 });
		assertEquals(Set.of("log_set"), onlyCpu1.getInfos().keySet());
		assertEquals(Set.of(cpu1), onlyCpu1.getInfos().get("log_set").getApplicableContexts());
	}
}
