/*
 * Supplies the Chinese entries of the same resource table. Its loadResources registers, through
 * the inherited putResource, a value for every key the French table defines, and registers each
 * key once within the method. All display text is written as Unicode escapes. Keys, {0}/{1} slots
 * and Dimension sizes keep the same form as in the French table. The calls are grouped in a
 * different order, with the colour block ahead of the direct configuration block. Sizes are width
 * then height.
 */
package hob.tools.res;

import hob.tools.ResourceTable;

import java.awt.Dimension;

/**
 * Declares no fields; each entry is stored through the inherited putResource.
 */
public class ResTools_zh extends ResourceTable {

	/**
	 * Final like the French method, so a subclass cannot override the Chinese entries. A lookup
	 * returns a String or a Dimension depending on the key.
	 */
	protected final void loadResources() {
		// Writing the text as escapes keeps the source in ASCII, so its meaning does not depend on
		// the encoding used to read the file.
		putResource("\u0100",          "\u786e\u5b9a");
		putResource("\u0101",      "\u53d6\u6d88");
		putResource("\u0102",         "\u662f");
		putResource("\u0103",          "\u5426");
		
		putResource("\u0104",        "\u5e2e\u52a9");

		// 365 wide by 125 high, 25 less in height than the French 365 by 150 under the same key.
		putResource("\u0105",          new Dimension( 365, 125 ));

		putResource("\u0106",      "\u5168\u90e8\u8d5e\u540c");
		putResource("\u0107",       "\u5168\u90e8\u5426\u5b9a");

		putResource("\u0108",         "\u65b0\u5efa");
		putResource("\u0109",      "\u5220\u9664");
		putResource("\u010a",       "\u5e94\u7528");
		putResource("\u010b",     "\u64a4\u6d88");
		putResource("\u010c",     "\u9ed8\u8ba4");
		putResource("\u010d",       "\u5173\u95ed");

		putResource("\u010e",        "\u4fe1\u606f");
		putResource("\u010f", "\u8bbe\u7f6e\u5df2\u66f4\u6539. \u4fdd\u5b58\u66f4\u6539\u5417?");
		putResource("\u0110", 	      "HOBLink J-Term");

		putResource("\u0111",         "\u6dfb\u52a0");
		putResource("\u0112",     "\u66f4\u65b0");
		putResource("\u0113",      "\u5220\u9664");
		putResource("\u0114",   "\u5168\u90e8\u5220\u9664");
		putResource("\u0115",         "\u526a\u5207");
		putResource("\u0116",        "\u590d\u5236");
		putResource("\u0117",     "\u5168\u90e8\u590d\u5236");
		putResource("\u0118",     "\u6dfb\u52a0\u590d\u5236");
		putResource("\u0119",       "\u7c98\u8d34");
		// The value begins with a space, and both {0} and {1} remain as slots for the caller's
		// arguments. Only the escaped text around them is language-specific.
		putResource("\u011a",    " \u590d\u4ef6({0})\u3000{1}");
		// Here 011b holds different escaped text from 010d, although the French table gives both
		// keys the same word. The two keys cannot be merged without changing this language.
		putResource("\u011b", 	  "\u9000\u51fa");

		// color Adjustments

		putResource("\u01a0",        "\u81ea\u5b9a\u4e49\u989c\u8272");

		putResource("\u01a1",           "\u7ea2");
		putResource("\u01a2",          "\u84dd");
		putResource("\u01a3",         "\u7eff");

		putResource("\u01a4",       "\u9884\u89c8");

		putResource("\u01a5",         "\u81ea\u5b9a\u4e49\u989c\u8272");

		// Direct Configuration Tab

		putResource("\u0201",       "\u672c\u5730\u6253\u5370\u673a");
		putResource("\u0202",   "\u7b80\u6613\u6253\u5370");
		putResource("\u0203",       "LPD-\u6253\u5370\u673a");
		putResource("\u0204",    "IP-\u6253\u5370\u673a");
		putResource("\u0205",        "\u6253\u5370\u5230\u6587\u4ef6");

		putResource("\u0206",        "\u7aef\u53e3");
		putResource("\u0207",        "\u540d\u79f0:");
		putResource("\u0208",      "\u9a71\u52a8\u7a0b\u5e8f:");
		
		putResource("\u020a",     "\u6ce8\u91ca:");

		putResource("\u020b",        "IP-\u5730\u5740:");
		putResource("\u020c",        "IP-\u7aef\u53e3:");
		putResource("\u020d",       "\u961f\u5217:");
		putResource("\u020e",        "\u578b\u53f7:");
		putResource("\u020f",       "\u7f13\u51b2\u6570\u636e");
		putResource("\u0210",       "\u7528\u957f\u5ea6 0");
		putResource("\u0211",       "\u7528\u6700\u957f\u7684");

		// The \n splits the message into two lines, and the escaped quotes keep the {0} name in
		// double quotes, as in the French entry.
		putResource("\u0212",      "\u540d\u79f0 \"{0}\" \u5df2\u7ecf\u5b58\u5728.\n\u8bf7\u60a8\u9009\u62e9\u53e6\u4e00\u4e2a\u540d\u79f0\u3002");

		putResource("\u0213", "\u6587\u4ef6:");
		
		putResource("\u0214",      "\u6dfb\u52a0\u5230\u6587\u4ef6\u672b\u7aef");
		putResource("\u0215",     "\u8fde\u7eed\u7f16\u53f7");
		putResource("\u0216",  "\u4ee3\u66ff");

		putResource("\u0217",   "...");
		putResource("\u0218", "\u8f93\u5165\u7528\u6237\u540d");

		putResource("\u0219",      "\u6253\u5370\u5230\u7aef\u53e3");
		putResource("\u021e",     "\u9009\u62e9\u6253\u5370\u673a");
	
		putResource("\u021a",        "\u6587\u4ef6");

		putResource("\u021b",      "\u9009\u62e9 Windows \u6253\u5370\u673a");
		putResource("\u021c",         "\u5728\u4e0b\u6b21\u6253\u5370\u8fc7\u7a0b\u4e2d\u663e\u793a\u5bf9\u8bdd");
		putResource("\u021d",        "\u5230 Windows \u9ed8\u8ba4\u6253\u5370\u673a");

		putResource("\u021f",    "\u6253\u5370\u673a\u63a5\u53e3:");
		putResource("\u0220",     "\u672c\u5730 IP-\u7aef\u53e3:");

		putResource("\u0222",      "\u6253\u5370\u673a:");
		
		putResource("\u0223",     "\u4f7f\u7528\u9ed8\u8ba4\u6253\u5370\u673a");
		putResource("\u0224",   "\u63d0\u793a\u8f93\u5165\u7528\u6237\u540d");
		putResource("\u0225",   "\u603b\u662f\u63d0\u793a\u8f93\u5165\u7528\u6237\u540d");
		putResource("\u0226",      "\u7ee7\u7eed");
		putResource("\u0227",    "Windows \u6253\u5370\u673a\u540d:"); 

		// dialog sizes
		putResource("\u0230",	 	   new Dimension( 400, 200 ));
		putResource("\u0231",       new Dimension( 400, 200 ));
	    putResource("\u0232",           new Dimension( 400, 270 ));
		putResource("\u0233",        new Dimension( 500, 200 ));
		putResource("\u0234", 	       new Dimension( 500, 200 ));
		putResource("\u0235", 	       new Dimension( 525, 200 ));
		
		putResource("\u0236",	 	 new Dimension( 475, 200 ));

		putResource("\u0237", 	 	 new Dimension( 750, 600 ));

		
		// file selection

		putResource("\u0250",   "\u8def\u5f84:");
		putResource("\u0251",     "\u76ee\u5f55:");
		putResource("\u0252",     "\u6211\u7684\u7535\u8111");
		
		// location

		putResource("\u025a",        "\u5c4f\u5e55\u540d\u79f0\u5df2\u7ecf\u5b58\u5728. \u60a8\u8981\u8986\u76d6\u5b83\u5417?");

		// The leading space and asterisk belong to the stored text.
		putResource("\u025b",    " *\u65ad\u5f00\u4e3b\u673a\u8fde\u63a5\u3002");

		// panic

		putResource("\u0260",     "*JTerm \u6ca1\u6709\u8fd0\u884c\u3002 "
										 +"\u624b\u52a8\u8fd0\u884c JTerm \u6216\u8005"
										 +"\u5efa\u7acb startlauncher.properties "
										 +"\u6587\u4ef6\u3002"
										 +" \u6309\u5e2e\u52a9\u6309\u94ae\u83b7\u53d6\u66f4\u591a\u4fe1\u606f\u3002");

 		// wire progressmeter
 		putResource("\u0270",     "\u8fde\u63a5{0}\u5931\u8d25: {1}");

 		putResource("\u0271","\u8fde\u63a5\u5931\u8d25\u7684\u539f\u56e0");

 		// AssociationGUI
 		putResource("\u0300", "\u6dfb\u52a0\u6269\u5c55\u540d");
 		putResource("\u0301",  "\u6269\u5c55\u540d:");
 		putResource("\u0302",      "\u5e94\u7528\u7a0b\u5e8f");
 		putResource("\u0303",  "\u5e94\u7528\u7a0b\u5e8f:");
 		putResource("\u0304",   "\u6587\u4ef6\u6269\u5c55\u540d:");
 		
 		putResource("\u0305",   "\u521b\u5efa\u5feb\u6377\u65b9\u5f0f\u5230\u684c\u9762");
 		putResource("\u0306",   "\u521b\u5efa\u5feb\u6377\u65b9\u5f0f\u5230\u5230\u5f00\u59cb\u83dc\u5355");
 		putResource("\u0307", "\u7a0b\u5e8f\u7ec4:");
 		
 		putResource("\u0308",    "\u516c\u5171\u7684");
 		putResource("\u0309", "\u79c1\u4eba\u7684");
 		
 		putResource("\u030a",     "True Windows \u5ba2\u6237\u7aef\u8bbe\u7f6e");
 		// VALIDATOR
 		putResource("\u0500",       "\u8bf7\u8f93\u5165\u4e00\u4e2a\u6570\u5b57\u3002");
 		// {0} precedes {1}, matching the French entry, so both bounds are read in the order the
 		// caller passes them.
 		putResource("\u0501",  "\u8bf7\u8f93\u5165\u4e00\u4e2a\u4ecb\u4e8e {0} \u548c {1}  \u7684\u6570\u5b57\u3002");
 		putResource("\u0502",         "\u8bf7\u8f93\u5165\u4e00\u4e2a\u5b57\u7b26\u4e32\uff0c\u5b83\u7684\u957f\u5ea6\u5fc5\u987b\u662f {0} \u4e2a\u5b57\u7b26\u3002");
 		putResource("\u0503",     "\u7f3a\u5c11\u670d\u52a1\u5668\u6570\u636e!");
 		putResource("\u0504",      "\u5b57\u7b26\u4e32\u81f3\u5c11\u8981\u7531 {0} \u4e2a\u5b57\u7b26\u7ec4\u6210\u3002");
 		// As in the French table, only {1} is used, so the length limit comes from the second
 		// argument even though no {0} appears.
 		putResource("\u0505",      "\u5b57\u7b26\u4e32\u4e0d\u80fd\u957f\u4e8e {1} \u4e2a\u5b57\u7b26\u3002");
 		putResource("\u0506", "\u6253\u5370\u673a\u7684\u914d\u7f6e\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002");
 		putResource("\u0507",   "\u8def\u5f84\u9519\u8bef\u6216\u4e0d\u5b58\u5728\u3002");

 		// Unlike the French table, 0507 and 0508 hold different escaped text here, so each key
 		// keeps its own wording.
 		putResource("\u0508",               "\u8def\u5f84\u4e0d\u5b58\u5728\u6216\u540d\u79f0\u4e0d\u7b26\u5408\u901a\u7528\u7684\u53d6\u540d\u5e38\u89c4\u3002");
 		putResource("\u0509",              "\u6ca1\u6709\u6743\u9650\u8fde\u63a5\u5230 {0}\uff0c\u518d\u5c1d\u8bd5\u5417?");

 		// language specific help
 		putResource("HELPBASE",     "help/en/JTerm/Content/");
 		putResource("SHRHELPBASE",     "help/en/JTerm/Content/shared/");
 		putResource("HELPBASEJWT",     "help/en/jwt/Content/");
 	}
}
