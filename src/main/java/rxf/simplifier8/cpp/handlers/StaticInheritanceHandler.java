/*
 * Copies descriptions and requirement text from the user's model onto the simplified class made
 * for C++ generation, but only when the user class takes part in inheritance stereotyped Static.
 * handleStaticInheritance first resolves the static base. It then patches bodies through
 * SimplifierHelper and fills operations, attributes, relations and types, in that order. Operation
 * and attribute text goes into the [[$description]] and [[$requirements]] placeholders of
 * writer-template properties. Type text goes into the element description, and the type's own
 * template description is switched off.
 */
package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPDependency;
import com.telelogic.rhapsody.core.IRPGeneralization;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPRequirement;
import com.telelogic.rhapsody.core.IRPTag;
import com.telelogic.rhapsody.core.IRPType;

import java.util.List;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.simplifier8.shared.SimplifierHelper;

public class StaticInheritanceHandler {

	public static final String SVN_ID = 
			"$Id: StaticInheritanceHandler.java 73351 2021-11-18 18:47:57Z devuser $";

	/**
	 * Receives progress messages and is also handed on to the helper calls.
	 */
	private Reporter reporter;

	public StaticInheritanceHandler(Reporter reporter) {
		this.reporter = reporter;
	}

	public void handleStaticInheritance(IRPClassifier userClass, IRPClass simplifiedClass) {
		IRPClassifier staticBaseClass = getStaticBaseClass(userClass);
		if(staticBaseClass != null) {
			reporter.report(" " + userClass.getFullPathName()+" uses static inheritance to\n " +staticBaseClass.getFullPathName());
			SimplifierHelper.replaceInBody(userClass, simplifiedClass,reporter);
			replaceDescriptionsForOperations(simplifiedClass, userClass, staticBaseClass);
			// Attributes run before relations over the same attribute list. A filled placeholder
			// no longer matches, so a later call on the same property leaves it unchanged.
			replaceDescriptionsForAttributes(simplifiedClass, userClass);
			replaceDescriptionsForRelations(simplifiedClass, userClass);
			replaceDescriptionsForTypes(simplifiedClass, userClass);
		}
	}

	/**
	 * Follows at most two Static generalizations from the class itself, so A -Static-> B -Static->
	 * C yields C. If the class has none of its own, the owner's Static base is searched for a
	 * class of the same name, which gives null when absent. Returns null when neither case
	 * applies.
	 */
	private IRPClassifier getStaticBaseClass(IRPClassifier userClass) {
		for (IRPGeneralization gen : (List<IRPGeneralization>) userClass.getNestedElementsByMetaClass("Generalization", 0).toList()) {
			if(Helper.hasStereotype(gen, "Static",reporter)) {
				IRPClassifier baseClass = gen.getBaseClass();
				for (IRPGeneralization baseGen : (List<IRPGeneralization>) baseClass.getNestedElementsByMetaClass("Generalization", 0).toList()) {
					if(Helper.hasStereotype(baseGen, "Static",reporter)) {
						return baseGen.getBaseClass();
					}
				}
				return baseClass;
			}
		}
		for (IRPGeneralization ownerGen : (List<IRPGeneralization>) userClass.getOwner().getNestedElementsByMetaClass("Generalization", 0).toList()) {
			if(Helper.hasStereotype(ownerGen, "Static",reporter)) {
				return (IRPClassifier) ownerGen.getBaseClass().findNestedElement(userClass.getName(), "Class");
			}
		}
		return null;
	}

	private void replaceDescriptionsForTypes(IRPClass simplifiedClass, IRPClassifier userClass) {
		List<IRPType> simplifiedTypes = simplifiedClass.getNestedElementsByMetaClass("Type", 0).toList();
		for (IRPType simplifiedType : simplifiedTypes) {
			IRPTag simplifiedTag = simplifiedType.getTag("TemplateBasedDescription");
			if(simplifiedTag != null) {
				//Disable automatic generation of description in writer template
				simplifiedTag.setValue("False");
			}else {
				reporter.report("No Tag: "+simplifiedType.getName());
			}

			// The user class name is stripped from the simplified name, so for class Motor the
			// type Motor_State is looked up as State.
			IRPModelElement userType = userClass.findNestedElement(simplifiedType.getName().replace(userClass.getName()+"_",""), "Type");
			if(userType != null) {
				String description=Helper.getDescription(userType);
				if(description.isEmpty()) {
					// An empty user description also skips the nested-attribute pass below for
					// this type.
					continue;
				}
				// Each line becomes a C++ line comment, e.g. "a\nb" gives "\n// a\n// b".
				simplifiedType.setDescription("\n// "+description.replace("\n", "\n// "));
			}

			//Handle attributes of nested types
			if(!simplifiedType.getName().equals(userClass.getName())) {
				// Types named exactly like the user class are skipped. For the others, the target
				// of each attribute's first dependency supplies the description that is copied.
				List<IRPAttribute> atList =  simplifiedType.getAttributes().toList();
				for (IRPAttribute at: atList) {
					IRPTag myAtTag = at.getTag("TemplateBasedDescription");
					if(myAtTag != null) {
						IRPDependency myTraceBack = (IRPDependency) at.getDependencies().getItem(1);
						//Disable automatic generation of description in writer template
						myAtTag.setValue("False");

						String description=Helper.getDescription(myTraceBack.getDependsOn());
						if(!description.isEmpty()) {
							at.setDescription("\n// "+description.replace("\n", "\n// "));
						}
					}else {
						reporter.report("No Tag: "+simplifiedType.getName());
					}
				}
			}
		}
	}

	private void replaceDescriptionsForRelations(IRPClass simplifiedClass, IRPClassifier userClass) {
		List<IRPAttribute> simplifiedRelations = simplifiedClass.getAttributes().toList();
		for (IRPAttribute simplifiedRel : simplifiedRelations) {
			// A simplified attribute is matched to an association end of the same name in the user
			// class, and its text goes into the same AttributeSpec placeholder.
			IRPModelElement userRel = userClass.findNestedElement(simplifiedRel.getName(), "AssociationEnd");
			if(userRel != null) {
				String description=Helper.getDescription(userRel);
				if(!description.isEmpty()) {
					replaceInWriterTemplate(simplifiedRel, "CPP_CG.WriterTemplates.AttributeSpec",description,"");
				}
			}
		}
	}

	private void replaceDescriptionsForAttributes(IRPClass simplifiedClass, IRPClassifier userClass) {
		List<IRPAttribute> simplifiedAttributes = simplifiedClass.getAttributes().toList();
		for (IRPAttribute simplifiedAt : simplifiedAttributes) {
			reporter.report(" replaceDescriptions for " +simplifiedClass.getName()+"::"+simplifiedAt.getName());
			// The lookup is by the same name among the user class's attributes, and there are no
			// requirements for attributes.
			IRPAttribute userAt= (IRPAttribute) userClass.findNestedElement(simplifiedAt.getName(), "Attribute");
			if(userAt != null) {
				String description=Helper.getDescription(userAt);
				reporter.report("  Description:\n"+description);
				if(!description.isEmpty()) {
					replaceInWriterTemplate(simplifiedAt, "CPP_CG.WriterTemplates.AttributeSpec",description,"");
				}
			}
		}
	}

	private void replaceDescriptionsForOperations(IRPClass simplifiedClass, IRPClassifier userClass, IRPClassifier staticBaseClass) {
		List<IRPOperation> simplifiedOperations = simplifiedClass.getOperations().toList();
		for (IRPOperation simplifiedOp : simplifiedOperations) {
			reporter.report(" replaceDescriptions for " +simplifiedClass.getName()+"::"+simplifiedOp.getName()+"()");
			// The first dependency is taken as the link to the user operation. Operations whose
			// first dependency targets anything else are left unchanged.
			IRPDependency myTraceBack = (IRPDependency) simplifiedOp.getDependencies().getItem(1);
			if(myTraceBack != null && myTraceBack.getDependsOn() instanceof IRPOperation) {
				IRPOperation userOp = (IRPOperation) myTraceBack.getDependsOn();
				String operationDescription=Helper.getDescription(userOp);
				String argumentDescription=ReactiveHandler.getArgumentDescription(userOp,reporter);
				// The newline is added only when both parts have text, so "Starts" with no
				// argument text stays "Starts".
				String separator = (!operationDescription.isEmpty()) && !argumentDescription.isEmpty() ? "\n":"";
				String description = operationDescription+separator+argumentDescription;
				description = description.trim();
				String requirements=importOslcDescriptionFromBase(userOp, userClass, staticBaseClass, reporter);
				reporter.report("  Description:\n"+description);
				reporter.report("  Requirements:\n"+requirements);
				reporter.report("\n");
				if(!description.isEmpty() || !requirements.isEmpty()) {
					// OperationSpec and ConstructorSpec are always filled, the in-declaration
					// variants only for inline operations, and GlobalOperationImp only for private
					// ones. If only requirements exist, the description placeholder is replaced by
					// an empty string and so disappears.
					replaceInWriterTemplate(simplifiedOp, "CPP_CG.WriterTemplates.OperationSpec",description,requirements);
					if(simplifiedOp.getIsInline() != 0) {
						replaceInWriterTemplate(simplifiedOp, "CPP_CG.WriterTemplates.InDeclarationOperation",description,requirements);
					}
					replaceInWriterTemplate(simplifiedOp, "CPP_CG.WriterTemplates.ConstructorSpec",description,requirements);
					if(simplifiedOp.getIsInline() != 0) {
						replaceInWriterTemplate(simplifiedOp, "CPP_CG.WriterTemplates.InDeclarationConstructor",description,requirements);
					}
					if(simplifiedOp.getVisibility().equalsIgnoreCase("private")) {
						replaceInWriterTemplate(simplifiedOp, "CPP_CG.WriterTemplates.GlobalOperationImp",description,requirements);
					}
				}
			}
		}

	}

	private void replaceInWriterTemplate(IRPModelElement simplifiedOp, String writerTemplateProperty, String description, String requirements) {
		// The group captures whitespace before "]]". For example, "[[$description\n]]" with
		// description "a\nb" becomes "// a\n// b\n". Only the first placeholder of each kind is
		// replaced, empty text removes the placeholder together with its whitespace, and a
		// property without a placeholder stays as it was.
		String descriptionRegex="\\[\\[\\$description(\\s*)\\]\\]";
		String requirementsRegex="\\[\\[\\$requirements(\\s*)\\]\\]";
		// Every line gets a "// " prefix, backslashes are doubled so they stay as written, and "$"
		// is stripped so the text cannot add group references; the trailing "$1" restores the
		// whitespace captured inside the placeholder.
		description = description.trim().isEmpty() ? "" : "// "+description.replace("\n", "\n// ").replace("\\", "\\\\").replace("$", "")+"$1";
		requirements = requirements.trim().isEmpty() ? "" : "// "+requirements.replace("\n", "\n// ").replace("\\", "\\\\").replace("$", "")+"$1";
		String currentValue = simplifiedOp.getPropertyValue(writerTemplateProperty);
		currentValue = currentValue.replaceFirst(descriptionRegex,description);
		currentValue = currentValue.replaceFirst(requirementsRegex, requirements);
		simplifiedOp.setPropertyValue(writerTemplateProperty, currentValue);
	}

	/**
	 * Builds requirement lines from the satisfy dependencies of the first base-class operation,
	 * searched recursively, whose name and signature equal the user operation's. With template
	 * "$Name: $Specification" and requirement R1 specified as "Stop", the line is "R1: Stop". A
	 * target that is not a requirement keeps "$Specification" and is dropped, so a template
	 * without that token keeps every target.
	 */
	private String importOslcDescriptionFromBase(IRPOperation userOperation, IRPClassifier userClass, IRPClassifier staticBaseClass, Reporter reporter) {
		String oslcDescription = "";
		IRPModelElement parent =userClass;
		// Climbs owners to the nearest enclosing package, whose property supplies the template.
		while(!(parent instanceof IRPPackage)) {
			parent=parent.getOwner();
		}
		String descriptionTemplate = parent.getPropertyValue("CPP_CG.Requirement.DescriptionTemplate");

		//suche gleichlautende Operation
		List<IRPOperation> baseClassOperations = staticBaseClass.getNestedElementsByMetaClass("Operation", 1).toList();
		for (IRPOperation o : baseClassOperations) {
			if(o.getName().equals(userOperation.getName()) && o.getSignature().equals(userOperation.getSignature())) {
				List<IRPDependency> oslcReqs =  o.getDependencies().toList();
				for (IRPDependency d: oslcReqs) {
					if(Helper.hasStereotype(d, "satisfy", reporter)) {
						String localDesc = descriptionTemplate.replace("$Name", d.getDependsOn().getName());
						if(d.getDependsOn() instanceof IRPRequirement) {
							localDesc = localDesc.replace("$Specification", ((IRPRequirement) d.getDependsOn()).getSpecification());
						}
						if(!localDesc.contains("$Specification")) {
							oslcDescription = oslcDescription+localDesc+"\n";
						}		
					}
				}
				break;	
			}
		}
		// Trimming removes the newline after the last line, and the result is empty when nothing
		// matched.
		return oslcDescription.trim();
	}
	

}
