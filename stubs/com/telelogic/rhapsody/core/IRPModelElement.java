// Stand-in for the host tool's API type IRPModelElement, not the real API: only the members the plug-ins call.
package com.telelogic.rhapsody.core;

public interface IRPModelElement {
	IRPDependency addDependencyTo(IRPModelElement element);
	void addSpecificStereotype(IRPStereotype stereotype);
	IRPModelElement addNewAggr(String metaClass, String name);
	void deleteFromProject();
	IRPModelElement findNestedElement(String name, String metaClass);
	IRPModelElement findNestedElementRecursive(String name, String metaClass);
	IRPCollection getAnnotations();
	IRPCollection getDependencies();
	String getDescription();
	String getDescriptionPlainText();
	String getFullPathName();
	String getFullPathNameIn();
	String getGUID();
	int getIsExternal();
	String getMetaClass();
	String getName();
	IRPCollection getNestedElements();
	IRPCollection getNestedElementsByMetaClass(String metaClass, int recursive);
	IRPCollection getNestedElementsRecursive();
	IRPCollection getOverriddenProperties(int recursive);
	IRPModelElement getOwner();
	String getPropertyValue(String key);
	String getPropertyValueConditional(String key, String contextKey, String contextValue);
	IRPUnit getSaveUnit();
	IRPCollection getStereotypes();
	IRPTag getTag(String name);
	int isDescriptionRTF();
	void setDescription(String description);
	void setName(String name);
	void setPropertyValue(String key, String value);
	void setTagValue(IRPTag tag, String value);
}
