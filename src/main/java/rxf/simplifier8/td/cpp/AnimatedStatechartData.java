/*
 * Keeps an object id and a class id together with the state shapes of a statechart, collected once
 * at construction by keeping only graphical elements whose model object is a state, each paired
 * with that state's name.
 */
package rxf.simplifier8.td.cpp;

import com.telelogic.rhapsody.core.IRPGraphElement;
import com.telelogic.rhapsody.core.IRPState;
import com.telelogic.rhapsody.core.IRPStatechart;

import java.util.LinkedList;
import java.util.List;

class AnimatedStatechartData {
	int objectId;
	int classId;
	LinkedList<StateElement> statechartStateElements;
	AnimatedStatechartData(int objectId, int classId, IRPStatechart statechart) {
		super();
		this.objectId = objectId;
		this.classId = classId;
		statechartStateElements = new LinkedList<StateElement>();
		List<IRPGraphElement> graphicalElements = statechart.getGraphicalElements().toList();
		for(IRPGraphElement state: graphicalElements) {
			if(state.getModelObject() instanceof IRPState) {
				statechartStateElements.add(new StateElement(state.getModelObject().getName(), state));
			}
		}
	}

}
