package rxf.simplifier8.td.cpp;

import java.util.List;

import rxf.helper8.Reporter;
import rxf.simplifier8.td.cpp.monitorData.TypeData;

/**
 * Generates the file that sends the type sizes of a model.
 * This class is for the C Programming language!
 */
public class SendTypeSizeFileGeneratorC extends SendTypeSizeFileGenerator {

    public static final String SVN_ID = "$Id: SendTypeSizeFileGeneratorC.java 66767 2020-05-28 18:27:56Z devuser1 $";
    
    /**
     * Constructor.
     * 
     * @param typeDataList The list with the used types in the Rhapsody model.
     * @param reporter The reporter to the Rhapsody GUI.
     */
    public SendTypeSizeFileGeneratorC(List<TypeData> typeDataList, Reporter reporter) {
        super(typeDataList, reporter);
    }
    
    /**
     * Construct.
     * 
     * @param typeDataList The list with the used types in the Rhapsody model.
     * @param isEvaluation Indicates whether the generation is for the evaluation
     * version generator or not.
     * @param isMulti Indicates whether the generation is for multi process or
     * not.
     * @param reporter The reporter to the Rhapsody GUI.
     */
    public SendTypeSizeFileGeneratorC(List<TypeData> typeDataList, boolean isEvaluation, boolean isMulti, Reporter reporter) {
        super(typeDataList, isEvaluation, isMulti, reporter);
    }
    
    /**
     * {@inheritDoc}
     * In this case the default file class will generate and returns a c
     * source file.
     */
    @Override
    protected String getSizeFileDefaultContent() {
        // Accumulates one C assignment line per type; slot 0 of the generated array is left out,
        // so type i goes into types[i + 1].
        String typeSizes = "";
        String externOperations = "extern void WST_MIO_send( uint8_t *dataStr, uint8_t length );\n";
        for (int i = 0; i < typeDataList.size(); i++) {
            
            // A type with an empty GUID gets size 0 in the generated array and a warning in the
            // reporter, so the remaining slots keep their positions.
            if(typeDataList.get(i).getGUID().equals("")) {
                
                typeSizes = typeSizes + "\ttypes[ " + (i + 1) + " ] = 0U;\n";
                reporter.report("Warning: the type \"" + typeDataList.get(i).getName() + "\" is unknow. Please run a ReGenerate Code");
                
            } else {
                
                // Only the last space-separated word of the declaration names the size getter, so
                // leading qualifiers are dropped.
                String[] declarationParts = typeDataList.get(i).getName().split(" ");
                
                // The getter name strips "::" to "_" and removes angle brackets and asterisks, so
                // a name like "ns::T<int>*" ends in "ns_Tint".
                typeSizes = typeSizes + "\ttypes[ " + (i + 1) + " ] = WSTMonitor_getTypeSize_" + declarationParts[declarationParts.length - 1].replaceAll("::", "_").replaceAll("<", "").replaceAll(">", "").replaceAll("\\*", "") + "();\n";
                // Each getter call needs a matching extern declaration; both lines must build the
                // same name or the generated C will not link.
                externOperations = externOperations + "extern uint16_t WSTMonitor_getTypeSize_" + declarationParts[declarationParts.length - 1].replaceAll("::", "_").replaceAll("<", "").replaceAll(">", "").replaceAll("\\*", "") + "( void );\n";
                reporter.report("Nr. " + i + ": " + typeDataList.get(i).getName());
                
            }
        }
        
        String fileContent = "/* Auto generated file by WST RXF Simplifier. Please do not change the content. */\n\n";
        fileContent = fileContent + "#include \"WST.h\"\n\n";
        fileContent = fileContent + externOperations + "\n";
        // The generated array has typeDataList.size() + 1 slots, as the assignments above write up
        // to index size().
        fileContent = fileContent + "void WSTMonitor_sendTypeSize()\n" +
                                    "{\n" +
                                    "\tuint8_t command[ 2 ];\n" +
                                    "\tuint16_t types[ " + (typeDataList.size() + 1) + " ];\n" +
                                    " uint8_t pointerSize = sizeof(void*);\n" +
                                            typeSizes + "\n" +
                                    "\tcommand[ 0 ] = " + (2 * (typeDataList.size() + 1)) + ";\n" +
                                    "\n\tcommand[ 1 ] = WST_MONITOR_COMMAND_SEND_TYPES;\n" +
                                    "\n\tWSTMonitor_sendDataStruct( command, sizeof(command) );\n" +
                                    "\tWSTMonitor_sendDataStruct( &pointerSize, sizeof(pointerSize) );\n" +
                                    "\tWSTMonitor_sendDataStruct( types, sizeof(types) );\n" +
                                    "}";
        
        return fileContent;
    }

    @Override
    protected String getFileExtension() {
        return ".c";
    }
}
