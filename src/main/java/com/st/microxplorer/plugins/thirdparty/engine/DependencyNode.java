/*
 * Models one node of the tree built from a Boolean component dependency expression, and tracks
 * whether that node is satisfied. Children are held in a list. previous links a node to its
 * parent, and sibling links it to the next child of the same parent, a link that addChild
 * maintains. Adding or removing a solution on a terminal node updates its resolve flag.
 * updateResult and updateMcuCompatibility then fold the children's flags into the parent's.
 */
package com.st.microxplorer.plugins.thirdparty.engine;

import com.st.microxplorer.plugins.thirdparty.model.DependencyStatus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Dependency Node class object for parse Boolean Dependency Expression.
 */
public class DependencyNode {

	private String token = "";
	private List<String> ids = new ArrayList<String>();
	private List<String> solution = new ArrayList<String>();
	private LinkedList<DependencyNode> child = new LinkedList<DependencyNode>();
	/**
	 * A node whose previous is itself is treated as the root by getParent and isComplete.
	 */
	private DependencyNode previous = null;
	private DependencyNode sibling = null;
	private int nOpen = 0;
	private int nClose = 0;
	private boolean marked = false;
	private boolean virtual = false;
	/**
	 * For NOT and ANDNOT this starts true when the token is set with no solution, meaning nothing
	 * denied has been chosen.
	 */
	private boolean resolve = false;
	private DependencyStatus mcuStatus = DependencyStatus.OK;
	private static final Logger LOGGER = LogManager
			.getLogger(DependencyNode.class);

	public DependencyNode() {

	}

	/**
	 * The new child list holds the same child nodes. Solution, resolve and mcuStatus are not
	 * carried over and keep their defaults.
	 */
	public DependencyNode(DependencyNode node) {
		super();
		this.token = node.token;
		this.nOpen = node.nOpen;
		this.nClose = node.nClose;
		this.ids.addAll(node.ids);
		this.child.addAll(node.child);
		this.previous = node.previous;
		this.sibling = node.sibling;
		this.marked = node.marked;
		this.virtual = node.virtual;
	}

	public boolean hasChildren() {
		return !this.child.isEmpty();
	}

	public LinkedList<DependencyNode> getChildren() {
		return this.child;
	}

	public void setMcuStatus(DependencyStatus mcuStatus) {
		// Only the two MCU values are stored and OK is ignored, so once set the status cannot
		// return to OK.
		if (mcuStatus == DependencyStatus.MCU_COMPATIBLE
				|| mcuStatus == DependencyStatus.MCU_INCOMPATIBLE) {
			this.mcuStatus = mcuStatus;
		}
	}

	public DependencyStatus getMcuStatus() {
		return this.mcuStatus;
	}

	public void setToken(String theToken) {
		// Checks run in this order, so any text containing OR becomes OR. Text with both AND and
		// NOT becomes ANDNOT only if it contains that exact substring: NOTAND ends as
		// bad_operator.
		if (theToken.contains("OR")) {
			this.token = "OR";
		}

		else if (theToken.contains("AND") && !theToken.contains("NOT")) {
			this.token = "AND";
		} else if (theToken.contains("NOT") && !theToken.contains("AND")) {
			this.token = "NOT";
			if (this.solution.isEmpty()) {
				this.resolve = true;
			}

		} else if (theToken.contains("ANDNOT")) {
			this.token = "ANDNOT";
			if (this.solution.isEmpty()) {
				this.resolve = true;
			}
		}

		else if (theToken.contains("WAIT")) {
			this.token = "WAIT";
		} else {
			this.token = "bad_operator";
		}

	}

	public boolean addSolution(String solution) {
		boolean result = true;

		// Only a terminal whose ids include the value accepts it. Otherwise the method returns
		// false and leaves the node unchanged, and a repeated value is not stored twice.
		if (this.isTerminal() && this.ids.contains(solution)) {
			if (!this.solution.contains(solution)) {
				this.solution.add(solution);
			}
			if (this.token.contentEquals("ANDNOT")
					|| this.token.contentEquals("NOT")) {
				this.resolve = false;
			}
			this.checkResolved();
		} else {
			result = false;
		}
		return result;
	}

	public boolean removeSolution(String solution) {
		boolean result = true;

		// Returns false, with no change, unless this is a terminal that both lists the id and has
		// it recorded.
		if (this.isTerminal() && this.ids.contains(solution)
				&& this.solution.contains(solution)) {
			this.solution.remove(solution);
			result = true;
			this.checkUnResolved();
		} else {
			result = false;
		}
		return result;
	}

	public boolean getResolve() {
		return this.resolve;
	}

	public void resetResolve() {
		this.resolve = false;

	}

	public void setVirtualNode(boolean virtual) {
		this.virtual = virtual;
	}

	public boolean isVirtual() {
		return this.virtual;
	}

	public void addId(String id) {
		this.ids.add(id);
	}

	public List<String> getId() {
		return this.ids;
	}

	public List<String> getSolution() {
		return this.solution;
	}

	public void setRoot(DependencyNode root) {
		this.setPrevious(root);
	}

	public DependencyNode getParent() {
		if (this.getPrevious() == this) {
			return this;
		} else {
			return this.getPrevious();
		}

	}

	public DependencyNode getFirstChild() {
		DependencyNode n = null;
		if (!this.child.isEmpty()) {
			n = this.child.getFirst();
		}

		return n;

	}

	public DependencyNode getNextSibling() {
		return this.getSibling();
	}

	/** ---------------------------------------------------------------------*/
	/**
	 * @brief remove Child from this.
	 * @param[in] child node to remove
	 * @return true if removed else false
	 * @details This method remove a child from this...
	 *
	 * -----------------------------------------------------------------------*/
	public boolean removeChild(DependencyNode child) {
		boolean bRes = false;
		if (!this.child.isEmpty() && this.child.contains(child)) {
			this.child.remove(child);
			bRes = true;
		}

		return bRes;
	}

	/**
	 * The root is never complete, and virtual and terminal nodes always are. An operator node is
	 * complete when it has children and the closing counts summed over its leaf descendants reach
	 * the opening ones. For example, leaves (open 1, close 0) and (open 0, close 1) give 1 >= 1.
	 */
	public boolean isComplete() {
		int nbClose = 0;
		int nbOpen = 0;
		boolean bRet = false;
		if (this == this.getPrevious()) {
			bRet = false;
		} else if (this.isVirtual()) {
			bRet = true;
		}

		else if (this.isTerminal()) {
			bRet = true;
		} else if (this.isToken()) {
			bRet = false;
			if (!this.child.isEmpty()) {
				for (DependencyNode c : this.child) {
					nbClose += this.getNbClose(c);
					nbOpen += this.getNbOpen(c);
				}
				if (nbClose >= nbOpen)
					bRet = true;
			}

		}

		return bRet;
	}

	public void addOpen() {
		this.nOpen++;
	}

	public void addClose() {
		this.nClose++;

	}

	public int getOpen() {
		return this.nOpen;
	}

	public int getClose() {
		return this.nClose;
	}

	public String getToken() {
		return this.token;
	}

	public boolean isTerminal() {

		return !this.isToken();

	}

	public boolean isMarked() {
		return this.marked;
	}

	public boolean isToken() {
		boolean bRet = false;
		// An empty token makes a node terminal, so a fresh node is terminal. Any id or parenthesis
		// count does the same.
		if (nOpen == 0 && nClose == 0 && ids.isEmpty() && !token.isEmpty()) {
			bRet = true;
		}

		return bRet;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	/**
	 * Tokens are compared through getKeilToken, so NOT and ANDNOT nodes match. Id lists must have
	 * equal size, and each id of n must appear here in any order, so [1,2] equals [2,1].
	 */
	public boolean isEqual(DependencyNode n) {
		boolean bRes = false;

		if (this.getKeilToken().contentEquals(n.getKeilToken())
				&& this.getId().size() == n.getId().size()) {
			int i = 0;
			int size = ids.size();
			while (i < size && ids.contains(n.getId().get(i)))
				i++;
			if (i == size)
				bRes = true;

		}

		return bRes;
	}

	/**
	 * Only leaves contribute, because a node with children ignores its own nClose. getNbOpen works
	 * the same way.
	 */
	public int getNbClose(DependencyNode c) {
		int n = 0;
		if (!c.child.isEmpty()) {
			for (DependencyNode childNode : c.child) {
				n += this.getNbClose(childNode);
			}
		} else {
			n = c.nClose;
		}

		return n;
	}

	public int getNbOpen(DependencyNode c) {
		int n = 0;
		if (!c.child.isEmpty()) {
			for (DependencyNode childNode : c.child) {
				n += this.getNbOpen(childNode);
			}
		} else {
			n = c.nOpen;
		}

		return n;
	}

	public static boolean isValidToken(String token) {
		boolean bRet = false;
		switch (token) {
		case "AND":
		case "OR":
		case "NOT":
		case "ANDNOT":
			bRet = true;
			break;
		default:
			break;

		}

		return bRet;
	}

	// replace token by components keys
	public String getKeilToken() {

		String tokenId = "";

		// AND maps to require, OR to accept, and NOT and ANDNOT both to deny. Any other token
		// yields an empty string.
		switch (token) {
		case "AND":
			tokenId = "require";
			break;
		case "OR":
			tokenId = "accept";
			break;
		case "NOT":
			tokenId = "deny";
			break;
		case "ANDNOT":
			tokenId = "deny";
			break;
		default:
			break;

		}

		return tokenId;
	}

	public void addChild(DependencyNode node) {

		if (child == null) {
			child = new LinkedList<DependencyNode>();
		}

		// A new node with an empty token inherits the last child's token, and that child's sibling
		// is pointed at it, keeping the chain in list order. The new node's previous link is not
		// set here.
		if (!child.isEmpty()) {
			int size = child.size();
			if (node.token.isEmpty()) {
				node.token = child.get(size - 1).token;
			}
			child.get(size - 1).setSibling(node);
		}

		child.add(node);

	}

	/** ---------------------------------------------------------------------*/
	/**
	 * @brief replace oldNode Child by newNode Child.
	 * @param[in] oldNode element to replace
	 * @param[in] newNode element to insert
	 * @return true if replaced else false
	 * @details This method removes oldNode and inserts newNode as first child...
	 *
	 * -----------------------------------------------------------------------*/
	public boolean replaceChild(DependencyNode oldNode, DependencyNode newNode) {
		boolean bRes = false;
		if (this.removeChild(oldNode)) {
			bRes = true;
			child.add(0, newNode);
		}

		return bRes;
	}

	@Override
	public String toString() {

		// Ids are appended without separators, so an AND node with ids 1 and 2 prints Tokenrequire
		// Id : 1Id : 2.
		StringBuilder dump = new StringBuilder("Token" + this.getKeilToken()
				+ " ");

		for (String s : ids) {
			dump.append("Id : " + s);
		}

		return dump.toString();
	}

	public List<DependencyNode> getChild() {
		return child;
	}

	public DependencyNode getPrevious() {
		return previous;
	}

	public void setPrevious(DependencyNode previous) {
		this.previous = previous;
	}

	public DependencyNode getSibling() {
		return sibling;
	}

	/**
	 * The new list includes this node itself. For the root, which is its own parent, it lists the
	 * root's own children.
	 */
	public List<DependencyNode> getAllSibling() {
		List<DependencyNode> siblings = new ArrayList<DependencyNode>();
		siblings.addAll(this.getParent().getChild());
		return siblings;
	}

	public void setSibling(DependencyNode sibling) {
		this.sibling = sibling;
	}

	public void setResolve() {
		this.resolve = true;

	}

	public void updateResult(boolean result) {
		boolean allRequireResolved = true;
		boolean oneAcceptResolved = false;
		int nbOfResolve = 0;
		switch (this.token) {
		case "":
			// falls through: handled like "AND"
		case "AND":
			allRequireResolved = true;
			oneAcceptResolved = false;
			nbOfResolve = 0;
			// The loop stops at the first unresolved AND child, which blocks resolution. The node
			// resolves when every child is a resolved AND, or when the AND children seen are
			// resolved and an OR child is. AND(resolved) with OR(resolved) resolves, while
			// AND(resolved) with NOT(resolved) does not. With no children, 0 equals size 0, so the
			// node resolves.
			for (DependencyNode node : child) {
				if (!node.getResolve()
						&& node.getToken().contentEquals("AND")) {
					allRequireResolved = false;
					break;
				} else if (node.getResolve()
						&& node.getToken().contentEquals("OR")) {
					oneAcceptResolved = true;
				} else if (node.getResolve()
						&& node.getToken().contentEquals("AND")) {
					nbOfResolve++;
				}
			}

			if (nbOfResolve == this.child.size()
					|| (allRequireResolved && oneAcceptResolved)) {
				this.setResolve();

			}
			break;
		case "OR":
			if (result) {
				this.setResolve();
			}
			break;
		case "NOT":
			break;
		case "ANDNOT":
			break;
		default:
			break;

		}

	}
	
	 public void updateMcuCompatibility(DependencyStatus result){
		 
		 // With an empty token, the node only ever turns incompatible, when some child is
		 // incompatible and none compatible. AND and OR also turn compatible when any child is. A
		 // node without children takes result, filtered by setMcuStatus.
		 switch (this.token) {
		 case "":
			 if(!child.isEmpty()){
				 boolean oneMcuCompatible = false;
				 boolean oneMcuNotCompatible = false;
				for(DependencyNode node : child){
					if(node.getMcuStatus() == DependencyStatus.MCU_COMPATIBLE)
						oneMcuCompatible = true;
					else if(node.getMcuStatus() == DependencyStatus.MCU_INCOMPATIBLE)
						oneMcuNotCompatible = true;
				}
				if(oneMcuNotCompatible && !oneMcuCompatible)
					this.setMcuStatus(DependencyStatus.MCU_INCOMPATIBLE);
			 }else {
				 // This is leaf node
				 this.setMcuStatus(result);
			 }
			 break;
		 case "AND": 
		 case "OR":
			 if(!child.isEmpty()){
				 boolean oneMcuCompatible = false;
				 boolean oneMcuNotCompatible = false;
				for(DependencyNode node : child){
					if(node.getMcuStatus() == DependencyStatus.MCU_COMPATIBLE)
						oneMcuCompatible = true;
					else if(node.getMcuStatus() == DependencyStatus.MCU_INCOMPATIBLE)
						oneMcuNotCompatible = true;
				}
				if(oneMcuNotCompatible && !oneMcuCompatible)
					this.setMcuStatus(DependencyStatus.MCU_INCOMPATIBLE);
				else if(oneMcuCompatible)
					this.setMcuStatus(DependencyStatus.MCU_COMPATIBLE);
			 }else {
				 this.setMcuStatus(result);
			 }
			 break;
		 case "NOT":
			 break;
		 case "ANDNOT":
			 break;
		 default:
			 break;
		 
		 }
		
		
	 }

	/**
	 * AND needs every id recorded and OR needs any one, and neither flag is cleared here. A
	 * recorded solution makes NOT and ANDNOT unsatisfied.
	 */
	private void checkResolved() {
		switch (this.token) {
		case "AND":
			if (this.solution.containsAll(this.ids)) {
				this.resolve = true;
			}
			break;
		case "OR":
			if (!this.solution.isEmpty()) {
				this.resolve = true;
			}
			break;
		case "NOT":
			if (!this.solution.isEmpty()) {
				this.resolve = false;
			}
			break;
		case "ANDNOT":
			if (!this.solution.isEmpty()) {
				this.resolve = false;
			}
			break;
		default:
			break;

		}

	}

	/**
	 * When a NOT or ANDNOT node loses its last solution, it is satisfied again and also marks its
	 * parent resolved, so previous must be set.
	 */
	private void checkUnResolved() {
		switch (this.token) {
		case "AND":
			if (!this.solution.containsAll(this.ids)) {
				this.resolve = false;
			}
			break;
		case "OR":
			if (this.solution.isEmpty()) {
				this.resolve = false;
			}
			break;
		case "NOT":
			if (this.solution.isEmpty()) {
				this.resolve = true;
				this.getParent().setResolve();
			}
			break;
		case "ANDNOT":
			if (this.solution.isEmpty()) {
				this.resolve = true;
				this.getParent().setResolve();
			}
			break;
		default:
			break;

		}

	}

}
