/*
 * Turns the reply to an -mpd-list-commands MI request into a read-only map from command name to
 * command description, merging what every processor and tool reports. The public parse(dmcs) finds
 * the result named "mpd-list-commands" and walks it three levels deep: processor/tool tuples, then
 * the commands of each tool, then the arguments of each command. Commands are merged by cmdname,
 * and arguments by their key. Each argument's raw value is stored once for each processor, tool
 * and command path. Entries with an unexpected shape are logged and skipped, and at the end every
 * collection is frozen. parse must be called exactly once, and before getInfos.
 */
package com.calvitro.egui.mpd.service.command.output;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.IMpdProcesses.IMpdContainerDMContext;
import com.calvitro.egui.mpd.service.IMpdTools.IApplicability;
import com.calvitro.egui.mpd.service.IMpdTools.IArgumentApplicability;
import com.calvitro.egui.mpd.service.IMpdTools.IArgumentApplicabilityKey;
import com.calvitro.egui.mpd.service.IMpdTools.IArgumentInfo;
import com.calvitro.egui.mpd.service.IMpdTools.IArgumentInfo.ArgumentType;
import com.calvitro.egui.mpd.service.IMpdTools.ICommandInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class MpdToolsListCommandsInfo extends MIInfo {

	/**
	 * Stays null until parse finishes; isParsed, the parse-once check and getInfos all test this
	 * null state.
	 */
	private Map<String, ICommandInfo> fInfos;
	

	/**
	 * One instance per distinct cmdname across all processors and tools. It is mutated directly by
	 * the parse methods and then frozen by unmodifiable().
	 */
	private static class CommandInfo implements ICommandInfo {
		private String name;
		/**
		 * Keyed by ArgumentInfo, whose equality uses getKey(), so the same argument reported by
		 * several tools shares one entry and collects one applicability per source.
		 */
		private Map<ArgumentInfo, ArgumentApplicability> parameterMap = new HashMap<>();
		private Set<IMpdContainerDMContext> applicableContexts = new HashSet<>();
		
		public CommandInfo(String name) {
			this.name = name;
		}
		
		@Override
		public String getName() {
			return name;
		}
		
		@Override
		public Map<ArgumentInfo, ArgumentApplicability> getParameterMap() {
			return parameterMap;
		}
		
		@Override
		public Set<IMpdContainerDMContext> getApplicableContexts() {
			return applicableContexts;
		}
		
		/**
		 * The nested applicability maps are frozen before this map is wrapped. After this, parse
		 * code can no longer add to the map, so it must run only once parsing is complete.
		 */
		private void unmodifiable() {
			parameterMap.values().forEach(ArgumentApplicability::unmodifiable);
			parameterMap = Collections.unmodifiableMap(parameterMap);
			applicableContexts = Collections.unmodifiableSet(applicableContexts);
		}
		
		/**
		 * clazz, object and action come from the first tuple seen for this cmdname; later tuples
		 * are only compared against them and logged on mismatch.
		 */
		public String clazz;
		
		public String object;
		
		public String action;
		
		@Override
	    public String toString() {
			return name + " parameters: " + parameterMap;
		}
	}

	/**
	 * Equality and hashing use getKey(), which ignores gettable and argclass. Two tuples that
	 * differ only in those fields count as one argument, and the first one seen wins.
	 */
	private static class ArgumentInfo implements IArgumentInfo {
		private final String name;
		private final ArgumentType type;
		private final String help; 
		private boolean gettable;
		private String argclass;
		
		@Override
		public int hashCode() {
			return getKey().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ArgumentInfo other = (ArgumentInfo) obj;
			return Objects.equals(getKey(), other.getKey());
		}

		private ArgumentInfo(String name, ArgumentType type, boolean gettable,
				String argclass, String description) {
			this.name = name;
			this.type = type;
			this.gettable = gettable;
			this.argclass = argclass;
			this.help = description;
		}
		
		@Override
		public String getName() {
			return name;
		}
		
		@Override
		public String getArgClass() {
			return argclass;
		}
		
		@Override
		public ArgumentType getType() {
			return type;
		}
		
		@Override
		public boolean isGettable() {
			return gettable;
		}
		
		@Override
		public String getHelp() {
			// The help text holds a two-character backslash-n sequence; the regex matches a
			// backslash followed by n and puts in a real newline, so "a\nb" is shown on two lines.
			return help.replaceAll("\\\\n", "\n");
		}
		
		@Override
		public String getKey() {
			// Every argument named "all" shares one key whatever its type or help, so they merge
			// into a single entry. Any other name gives name:type:help, such as
			// "size:INT32:bytes".
			if ("all".equals(name))
				return name;
			return name + ":" + type + ":" + help;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Identifies the source of an argument value by processor context, tool name and the tclcmd
	 * string of the command.
	 */
	private static class ArgumentApplicabilityKey implements IArgumentApplicabilityKey {
		private IMpdContainerDMContext context;
		private String tool;
		private String commandFullPath;
		
		public ArgumentApplicabilityKey(IMpdContainerDMContext context, String tool, String tclcmd) {
			this.context = context;
			this.tool = tool;
			this.commandFullPath = tclcmd;
		}
		
		@Override
		public IMpdContainerDMContext getContext() {
			return context;
		}
		
		@Override
		public String getTool() {
			return tool;
		}
		
		@Override
		public String getCommandFullPath() {
			return commandFullPath;
		}
		
		@Override
		public String toString() {
			return context.getProcessorName() + "/" + tool;
		}

		@Override
		public int hashCode() {
			// A field-by-field 31-based hash with null counted as 0, which keeps it consistent
			// with equals below.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((context == null) ? 0 : context.hashCode());
			result = prime * result + ((tool == null) ? 0 : tool.hashCode());
			result = prime * result + ((commandFullPath == null) ? 0 : commandFullPath.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ArgumentApplicabilityKey other = (ArgumentApplicabilityKey) obj;
			if (context == null) {
				if (other.context != null)
					return false;
			} else if (!context.equals(other.context))
				return false;
			if (tool == null) {
				if (other.tool != null)
					return false;
			} else if (!tool.equals(other.tool))
				return false;
			if (commandFullPath == null) {
				if (other.commandFullPath != null)
					return false;
			} else if (!commandFullPath.equals(other.commandFullPath))
				return false;
			return true;
		}
		
	}
	
	/**
	 * Groups, for one argument, the value reported by each processor/tool/command source.
	 */
	private static class ArgumentApplicability implements IArgumentApplicability {
		private IArgumentInfo entry;
		private Map<ArgumentApplicabilityKey, Applicability> applicabilities = new HashMap<>();
		
		public ArgumentApplicability(IArgumentInfo entry) {
			this.entry = entry;
		}
		
		@Override
		public IArgumentInfo getEntry() {
			return entry;
		}
		
		@Override
		public String toString() {
			return entry + " applies to " + applicabilities;
		}
		
		@Override
		public Map<ArgumentApplicabilityKey, Applicability> getApplicabilities() {
			return applicabilities;
		}
		
		private void unmodifiable() {
			applicabilities = Collections.unmodifiableMap(applicabilities);
		}
	}
	
	/**
	 * Holds the raw string reported for one argument from one source. The typed getters check the
	 * argument's declared type before converting it.
	 */
	private static class Applicability implements IApplicability {
		private ArgumentApplicability paramApplicability;
		private ArgumentApplicabilityKey paramApplicabilityKey;
		/**
		 * Null when the argument tuple had no "value" field.
		 */
		public String value;
		
		public Applicability(ArgumentApplicability paramApplicability, ArgumentApplicabilityKey paramApplicabilityKey) {
			this.paramApplicability = paramApplicability;
			this.paramApplicabilityKey = paramApplicabilityKey;
		}
		
		@Override
		public IArgumentApplicabilityKey getArgumentApplicabilityKey() {
			return paramApplicabilityKey;
		}

		@Override
		public IArgumentInfo getArgumentInfo() {
			return paramApplicability.getEntry();
		}
		
		@Override
		public boolean getBooleanValue() {
			checkType(ArgumentType.BOOLEAN);
			// True only when the string is in ALLOWED_TRUES; null or any other text gives false.
			return ArgumentType.ALLOWED_TRUES.contains(value);
		}
		
		@Override
		public String getStringValue() {
			checkType(ArgumentType.STRING);
			return value;
		}
		
		@Override
		public int getInt32Value() {
			checkType(ArgumentType.INT32);
			try {
				// A null or non-numeric value makes parseInt throw NumberFormatException, which
				// becomes 0, so 0 may also mean "absent".
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		
		@Override
		public int getUns32Value() {
			checkType(ArgumentType.UNS32);
			try {
				// Values above Integer.MAX_VALUE come back as a negative int, e.g. "4294967295"
				// gives -1; Integer.toUnsignedLong recovers the real number.
				return Integer.parseUnsignedInt(value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		
		@Override
		public long getInt64Value() {
			checkType(ArgumentType.INT64);
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		
		@Override
		public long getUns64Value() {
			checkType(ArgumentType.UNS64);
			try {
				// As with uns32, large values wrap: "18446744073709551615" gives -1L.
				return Long.parseUnsignedLong(value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		
		/**
		 * A type mismatch throws rather than returning 0. Reading an INT32 argument through
		 * getUns32Value fails here, before any parsing.
		 */
		private void checkType(ArgumentType type) {
			ArgumentType actualType = getArgumentInfo().getType();
			if (type != actualType) {
				throw new NumberFormatException("Attempted to read " + actualType + " value as " + type);
			}
		}
		
		@Override
		public String toString() {
			return getArgumentInfo() + "=" + value;
		}
		
		@Override
		public String getDisplayValue() {
			return value;
		}
	}
	
	public MpdToolsListCommandsInfo(MIOutput record) {
		super(record);
	}
	
	/**
	 * Freezes each CommandInfo first, then wraps the outer map; unmodifiableMap accepts the
	 * CommandInfo values as ICommandInfo.
	 */
	private static Map<String, ICommandInfo> unmodifiable(Map<String, CommandInfo> infos) {
		infos.values().forEach(CommandInfo::unmodifiable);
		return Collections.unmodifiableMap(infos);
	}
	
	public boolean isParsed() {
		if (fInfos != null)
			return true;
		return false;
	}

	/**
	 * Static, so the one-time summary message is shared by every instance in the class loader, not
	 * repeated per reply.
	 */
	private static boolean WARNED = false;
	/**
	 * Read once at class initialisation; changing the environment variable later has no effect.
	 */
	private static boolean DISPLAY = "1".equals(System.getenv("EGUI_DEBUG_MPD_LIST_COMMANDS"));

	/**
	 * Flags data from -mpd-list-commands that parses as MIOutput but isn't
	 * shaped as expected. To avoid spamming the error console, one summary
	 * message is always shown once, and the full details are logged every time
	 * only if the environment variable is set.
	 */
	private void log(Object... objs) {
		if (!WARNED) {
			WARNED = true;
			if (DISPLAY)
				MpdPlugin.log("-mpd-list-commands has returned inconsistent results. "
						+ "As EGUI_DEBUG_MPD_LIST_COMMANDS environment value is set to 1, " + "the full information will be logged.");
			else
				MpdPlugin.log("-mpd-list-commands has returned inconsistent results. "
						+ "Set EGUI_DEBUG_MPD_LIST_COMMANDS environment value to 1 to see full information.");
		}
		if (DISPLAY) {
			StringBuilder sb = new StringBuilder();
			for (Object object : objs) {
				sb.append(object);
			}
			MpdPlugin.log(sb.toString());
		}
	}

	/**
	 * If the command is not done, there is no result record or no result matches, fInfos still
	 * becomes an empty map, so isParsed is true afterwards. Only the first result named
	 * "mpd-list-commands" that holds a list is used.
	 */
	public void parse(IMpdContainerDMContext[] dmcs) {
		if (fInfos != null)
			throw new IllegalStateException("parse has already been called, call getInfos to get result");
		Map<String, CommandInfo> infos = new HashMap<>();
		if (isDone()) {
			MIOutput out = getMIOutput();
			MIResultRecord rr = out.getMIResultRecord();
			if (rr != null) {
				MIResult[] results = rr.getMIResults();
				for (int i = 0; i < results.length; i++) {
					if ("mpd-list-commands".equals(results[i].getVariable())
							&& results[i].getMIValue() instanceof MIList) {
						parse(infos, (MIList) results[i].getMIValue(), dmcs);
						break;
					}
				}
			}
		}
		fInfos = unmodifiable(infos);
	}

	private void parse(Map<String, CommandInfo> infos, MIList miValue, IMpdContainerDMContext[] dmcs) {
		// Maps processor name to context. If two contexts share a name, the later one wins; tuples
		// whose processor matches no context are logged and dropped.
		Map<String, IMpdContainerDMContext> dmcsMap = new HashMap<>();
		for (IMpdContainerDMContext dmc : dmcs) {
			dmcsMap.put(dmc.getProcessorName(), dmc);
		}
		MIValue[] values = miValue.getMIValues();
		// Values that are not tuples are skipped here without logging, unlike at the command and
		// argument levels.
		for (MIValue value : values) {
			if (value instanceof MITuple) {
				MITuple tuple = ((MITuple)value);
				MIValue processorVal = tuple.getField("processor");
				MIValue toolnameVal = tuple.getField("toolname");
				MIValue commandsVal = tuple.getField("commands");
				if (processorVal instanceof MIConst && toolnameVal instanceof MIConst && commandsVal instanceof MIList) {
					String processor = ((MIConst)processorVal).getString();
					IMpdContainerDMContext dmc = dmcsMap.get(processor);
					if (dmc == null) {
						log("Unexpected processor: ", processor, "\nFull output:\n", getMIOutput());
					} else {
						String toolname = ((MIConst)toolnameVal).getString();
						MIValue[] commands = ((MIList)commandsVal).getMIValues();
						parseSingleTool(toolname, infos, dmc, commands);
					}
				} else {
					log("Unexpected MI data type: ", tuple, "\nFull output:\n", getMIOutput());
				}
			}
		}
	}
	
	private void parseSingleTool(String toolname, Map<String, CommandInfo> infos, IMpdContainerDMContext dmc, MIValue[] commands) {
		for (MIValue commandVal : commands) {
			if (!(commandVal instanceof MITuple)) {
				log("Unexpected MI data type: ", commandVal, "\nFull output:\n", getMIOutput());
				continue;
			}
			MITuple commandTup = (MITuple)commandVal;
			MIValue cmdnameVal = commandTup.getField("cmdname");
			MIValue classVal = commandTup.getField("class");
			MIValue objectVal = commandTup.getField("object");
			MIValue actionVal = commandTup.getField("action");
			MIValue tclcmdVal = commandTup.getField("tclcmd");
			MIValue argsVal = commandTup.getField("args");
			if (cmdnameVal instanceof MIConst && classVal instanceof MIConst && objectVal instanceof MIConst 
					&& actionVal instanceof MIConst && tclcmdVal instanceof MIConst && argsVal instanceof MIList) {
				String cmdname = ((MIConst)cmdnameVal).getString();
				String clazz = ((MIConst)classVal).getString();
				String object = ((MIConst)objectVal).getString();
				String action = ((MIConst)actionVal).getString();
				String tclcmd = ((MIConst)tclcmdVal).getString();
				MIValue[] args = ((MIList)argsVal).getMIValues();
				// The lambda runs only for the first occurrence of cmdname, setting its class,
				// object and action. The context is still recorded below even when a mismatch is
				// logged.
				CommandInfo commandInfo = infos.computeIfAbsent(cmdname, key -> {
					CommandInfo info = new CommandInfo(cmdname);
					info.clazz = clazz;
					info.object = object;
					info.action = action;
					return info;
				});
				commandInfo.applicableContexts.add(dmc);
				if (!commandInfo.clazz.equals(clazz)) {
					log("Mismatched class field for ", cmdname, ": \"", clazz, "\" and \"", commandInfo.clazz, "\"\nFull output:\n",  getMIOutput());
				}
				if (!commandInfo.object.equals(object)) {
					log("Mismatched object field for ", cmdname, ": \"", object, "\" and \"", commandInfo.object, "\"\nFull output:\n",  getMIOutput());
				}
				if (!commandInfo.action.equals(action)) {
					log("Mismatched action field for ", cmdname, ": \"", action, "\" and \"", commandInfo.action, "\"\nFull output:\n",  getMIOutput());
				}
				parseSingleCommand(args, toolname, tclcmd, commandInfo, dmc);
			} else {
				log("Unexpected MI data type: ", commandTup, "\nFull output:\n", getMIOutput());
				continue;
			}
		}
	}
	
	private void parseSingleCommand(MIValue[] args, String toolname, String tclcmd, CommandInfo commandInfo, IMpdContainerDMContext dmc) {
		for (MIValue argVal : args) {
			if (!(argVal instanceof MITuple)) {
				log("Unexpected MI data type: ", argVal, "\nFull output:\n", getMIOutput());
				continue;
			}
			MITuple argTup = (MITuple)argVal;
			MIValue argnameVal = argTup.getField("argname");
			MIValue helpVal = argTup.getField("help");
			MIValue typeVal = argTup.getField("type");
			MIValue classVal = argTup.getField("class");
			MIValue getVal = argTup.getField("get");
			MIValue valueVal = argTup.getField("value");
			// value field can sometimes not appear
			if (argnameVal instanceof MIConst && helpVal instanceof MIConst && typeVal instanceof MIConst&& classVal instanceof MIConst
					&& getVal instanceof MIConst
					&& (valueVal instanceof MIConst || valueVal == null)) {
				String argname = ((MIConst)argnameVal).getString();
				String help = ((MIConst)helpVal).getString();
				String typeString = ((MIConst)typeVal).getString();
				String argclass = ((MIConst)classVal).getString();
				// Only the exact string "1" makes the argument gettable; "true" or "yes" give
				// false.
				boolean gettable = ((MIConst)getVal).getString().equals("1");
				String value = valueVal == null ? null : ((MIConst)valueVal).getString();
				ArgumentType type;
				// Maps the MI type name to ArgumentType; an unknown name is logged and the whole
				// argument is skipped by the continue.
				switch (typeString) {
				case "bool":
					type = ArgumentType.BOOLEAN;
					break;
				case "string":
					type = ArgumentType.STRING;
					break;
				case "int32":
					type = ArgumentType.INT32;
					break;
				case "uns32":
					type = ArgumentType.UNS32;
					break;
				case "int64":
					type = ArgumentType.INT64;
					break;
				case "uns64":
					type = ArgumentType.UNS64;
					break;
				default:
					log("Unexpected paramtype when parsing -mpd-list-commands: ", typeString,	"\nFull output:\n", getMIOutput());
					continue;
				}
				ArgumentInfo paramInfo = new ArgumentInfo(argname, type, gettable, argclass, help);
				// If an equal argument already exists, that earlier ArgumentInfo is kept and this
				// one is dropped, so its gettable and argclass are lost.
				ArgumentApplicability paramApplicability = commandInfo.parameterMap.computeIfAbsent(paramInfo, key -> new ArgumentApplicability(paramInfo));
				ArgumentApplicabilityKey paramApplicabilityKey = new ArgumentApplicabilityKey(dmc, toolname, tclcmd);
				// A second report from the same context, tool and tclcmd keeps the first value and
				// only logs the duplicate.
				if (!paramApplicability.applicabilities.containsKey(paramApplicabilityKey)) {
					Applicability applicability = new Applicability(paramApplicability, paramApplicabilityKey);
					applicability.value = value;
					paramApplicability.applicabilities.put(paramApplicabilityKey, applicability);
				} else {
					log("Unexpected duplicate processor/tool combination: ", dmc.getProcessorName(), " - ", paramInfo.getKey(), "\nFull output:\n", getMIOutput());
				}
			} else {
				log("Unexpected MI data type: ", argTup, "\nFull output:\n", getMIOutput());
			}
		}
	}

	/**
	 * The returned map and every nested map and set are unmodifiable, so callers get an exception
	 * if they try to change them.
	 */
	public Map<String, ICommandInfo> getInfos() {
		if (fInfos == null)
			throw new NullPointerException("parse must be called before getInfos()");
		return fInfos;
	}
}
