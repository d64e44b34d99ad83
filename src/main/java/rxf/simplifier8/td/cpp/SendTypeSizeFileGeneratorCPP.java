package rxf.simplifier8.td.cpp;

import java.util.List;

import rxf.helper8.Reporter;
import rxf.simplifier8.td.cpp.monitorData.TypeData;

/**
 * Generates the file that sends the type sizes of a model.
 * This class is for the C++ Programming language!
 */
public class SendTypeSizeFileGeneratorCPP extends SendTypeSizeFileGenerator {

    
    /**
     * Constructor.
     * 
     * @param typeDataList The list with the used types in the Rhapsody model.
     * @param reporter The reporter to the Rhapsody GUI.
     */
    public SendTypeSizeFileGeneratorCPP(List<TypeData> typeDataList, Reporter reporter) {
        super(typeDataList, reporter);
    }
    
    /**
     * Construct.
     * 
     * @param typeDataList The list with the used types in the Rhapsody model.
     * @param isEval Indicates whether the generation is for the evaluation
     * version generator or not.
     * @param isMulti Indicates whether the generation is for multi process or
     * not.
     * @param reporter The reporter to the Rhapsody GUI.
     */
    public SendTypeSizeFileGeneratorCPP(List<TypeData> typeDataList, boolean isEval, boolean isMulti, Reporter reporter) {
        super(typeDataList, isEval, isMulti, reporter);
    }
    
    /**
     * {@inheritDoc}
     * In this case the default file class will generate and returns a c++ cpp
     * source file.
     */
    @Override
    protected String getSizeFileDefaultContent() {
        String typeSizes = "";
        String externOperations = "extern void WSTMonitor_sendDataStruct( void *dataStr, uint16_t length );\n";
        int additional = (isMulti ? 1 : 0);
        // Byte length of one command package: two 16-bit words, plus one more when isMulti is set,
        // giving 4 or 6.
        int packageSize = 2 * (2 + additional);
        
        for (int i = 0; i < typeDataList.size(); i++) {

            // An unknown type clears the shared list and stops the loop, so no type sizes are
            // generated at all; the caller's list is emptied too.
            if(typeDataList.get(i).getGUID().equals("")) {
                
                reporter.report("Warning: the type \"" + typeDataList.get(i).getName() + "\" is unknow. Please run a ReGenerate Code");
                typeDataList.clear();
                break;
                
            } else {
                // Namespaced types need their extern declaration wrapped in matching namespace
                // blocks, opened and closed in nesting order.
                if(!typeDataList.get(i).getNamespace().equals("")) {
                    
                    String[] namespaces = typeDataList.get(i).getNamespace().split("::");
                    String start = "";
                    String end = "";
                    String tabs = "";
                    
                    for (String aNamespace : namespaces) {
                        // Start grows outward-in while end is prepended, so "A::B" yields
                        // "namespace A { namespace B {" and closes "}" "}" in reverse.
                        start = start + tabs + "namespace " + aNamespace + " { \n";
                        end = tabs + "}\n" + end;
                        tabs += "\t";
                    }
                    
                    // Every type writes the same slot after the header word, so each one reuses
                    // the small array and is sent by its own addCommand call below.
                    typeSizes = typeSizes + "\t\ttypes[ " + (1 + additional) + " ] = " + typeDataList.get(i).getNamespace() + "::WSTMonitor_getTypeSize_" + Math.abs(typeDataList.get(i).getName().hashCode()) + "();\n";
                    externOperations = externOperations + start + tabs + "extern uint16_t WSTMonitor_getTypeSize_" + Math.abs(typeDataList.get(i).getName().hashCode()) + "( void );\n" + end;
                } else {
                    // The getter suffix is the absolute hash code of the type name, so two names
                    // with the same hash would produce the same getter.
                    typeSizes = typeSizes + "\t\ttypes[ " + (1 + additional) + " ] = WSTMonitor_getTypeSize_" + Math.abs(typeDataList.get(i).getName().hashCode()) + "();//\"" + typeDataList.get(i).getNamespace() + "\"\n";
                    externOperations = externOperations + "extern uint16_t WSTMonitor_getTypeSize_" + Math.abs(typeDataList.get(i).getName().hashCode()) + "( void );\n";
                }

                // Each type size is sent as its own package right after it is written into the
                // array.
                typeSizes = typeSizes + "\t\titsMonitorIO.addCommand( " + packageSize + "U, reinterpret_cast<uint8_t*>(types) );\n";
                
                reporter.report("Nr. " + i + ": " + typeDataList.get(i).getName());
            }
        }
        
        String fileContent = "/* Auto generated file by WST RXF Simplifier. Please do not change the content. */\n\n";
        fileContent = fileContent + "#include \"RXF_Config.h\"\n";
        fileContent = fileContent + "#include \"RXF_Monitor.h\"\n";
        fileContent = fileContent + "#include <cstdint>\n";
        fileContent = fileContent + "#include \"RXF_MonitorIO.h\"\n\n";
        fileContent = fileContent + externOperations + "\n";
        fileContent = fileContent + "namespace RXF {\n"; 
        fileContent = fileContent + 
                                    "\tvoid Monitor::sendTypeSize()\n" +
                                    "\t{\n" +
                                    "\t\tuint16_t types[ " + (2 + additional) + " ];\n" +
                                    "\t\t(reinterpret_cast<uint8_t*>(types))[ 0 ] = " + (2 * (1 + additional)) + ";\n" +
                                    "\t\t(reinterpret_cast<uint8_t*>(types))[ 1 ] = MONITOR_COMMAND_SEND_TYPES;\n";
        if (isMulti) {
            // In multi-process mode the third byte carries the target id, which is why the array
            // gains one word.
            fileContent = fileContent + "\t\t((uint8_t*)types)[ 2 ] = MONITOR_TARGET_ID;\n";
        }
        
        // The pointer size is sent first in its own package, before any type sizes.
        fileContent = fileContent + "\t\ttypes[ " + (1 + additional) + " ] = sizeof(void*);\n" +
                                    "\t\titsMonitorIO.addCommand( " + packageSize + "U, reinterpret_cast<uint8_t*>(types) );\n" +
                                                typeSizes +
                                    "\t}\n" +
                                    "}\n";
        
        return fileContent;
    }

    @Override
    protected String getFileExtension() {
        return ".cpp";
    }
}
