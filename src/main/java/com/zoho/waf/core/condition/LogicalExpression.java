/*
 * Represents a boolean expression over rule conditions as a binary tree: a leaf holds one
 * Condition, and an inner node holds AND or OR with left and right subtrees. append, AND and OR
 * wrap the current tree as the left child of a new node. The deprecated and/or rewrite the current
 * node in place instead. toJSONObject recurses through the tree, treating any node that has an
 * operator as inner and otherwise emitting its condition.
 */
package com.zoho.waf.core.condition;

import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.WAFCommonUtil;

import org.json.JSONObject;

public class LogicalExpression {

	// Generic
	protected LogicalOperator logicalOperator;

	// Leaf Node
	protected Condition condition;

	// Binary Node
	private LogicalExpression leftExpr, rightExpr;

	// Leaf Node
	private String expression;

	private static final String
			LEFT = "left",
			RIGHT = "right",
			EXPRESSION = "expression",
			OP = "operator",
			CONDITION = "condtion"
	;

	public LogicalExpression(Condition condition) {
		this.condition = condition;
	}

	public LogicalExpression() {
	}

	public LogicalExpression(LogicalExpression left, LogicalOperator logicalOperator, LogicalExpression right) {
		this.leftExpr = left;
		this.logicalOperator = logicalOperator;
		this.rightExpr = right;
	}

	public String getExpression() {
		return expression;
	}

	public void setLeft(LogicalExpression left) {
		this.leftExpr = left;
	}

	public LogicalExpression getLeftExpr() {
		return leftExpr;
	}

	public void setRight(LogicalExpression right) {
		this.rightExpr = right;
	}

	public LogicalExpression getRightExpr() {
		return rightExpr;
	}

	public void setLogicalOperator(LogicalOperator logicalOperator) {
		this.logicalOperator = logicalOperator;
	}

	public LogicalOperator getLogicalOperator() {
		return logicalOperator;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public Condition getCondition() {
		return condition;
	}

	/**
	 * Wraps the condition in a leaf first; the receiver becomes the left child and is not
	 * modified.
	 */
	public LogicalExpression append(LogicalOperator op, Condition condition) {
		return append(op, new LogicalExpression(condition));
	}

	@Deprecated
	public LogicalExpression and(LogicalExpression expr) {
		return append0(LogicalOperator.AND, expr);
	}

	@Deprecated
	public LogicalExpression or(LogicalExpression expr) {
		return append0(LogicalOperator.OR, expr);
	}

	public LogicalExpression AND(LogicalExpression expr) {
		return append(LogicalOperator.AND, expr);
	}

	public LogicalExpression OR(LogicalExpression expr) {
		return append(LogicalOperator.OR, expr);
	}

	/**
	 * Turns this node into an inner node whose left child is a fresh leaf holding only this node's
	 * condition, which drops any existing children. It returns the appended expression, so the
	 * next and/or call rewrites that one: a.and(b).or(c) gives a AND (b OR c), held under a.
	 */
	@Deprecated
	private LogicalExpression append0(LogicalOperator logicalOperator, LogicalExpression expr) {
		this.logicalOperator = logicalOperator;
		this.leftExpr = new LogicalExpression(getCondition());
		this.rightExpr = expr;
		return rightExpr;
	}

	/**
	 * Nests to the left, so a.AND(b).OR(c) gives ((a AND b) OR c).
	 */
	public LogicalExpression append(LogicalOperator logicalOperator, LogicalExpression expr) {
		return newInstance(this, logicalOperator, expr);
	}

	protected LogicalExpression newInstance(LogicalExpression left, LogicalOperator logicalOperator, LogicalExpression right) {
		return new LogicalExpression(left, logicalOperator, right);
	}

	public void setExpr(LogicalExpression leftExpr, LogicalOperator operator, LogicalExpression rightExpr) {
		this.leftExpr = leftExpr;
		this.logicalOperator = operator;
		this.rightExpr = rightExpr;
	}

	/**
	 * A node with neither an operator nor a condition serializes to an empty object.
	 */
	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		if (WAFCommonUtil.isValid(this.expression)) {
			object.put(EXPRESSION, this.expression);
		}
		if (this.logicalOperator != null) {
			if (leftExpr != null) {
				JSONObject leftObject = leftExpr.toJSONObject();
				object.put(LEFT, leftObject);
			}
			if (rightExpr != null) {
				JSONObject rightObject = rightExpr.toJSONObject();
				object.put(RIGHT, rightObject);
			}
			// The second put replaces this entry, so the stored operator text is getValue(); for
			// AND and OR that equals the name anyway.
			if (this.logicalOperator != null)
				object.put(OP, logicalOperator.name());
			if (this.logicalOperator != null)
				object.put(OP, logicalOperator.getValue());
		} else if (this.condition != null) {
			object.put(CONDITION, condition.toJSONObject());
		}

		return object;
	}
}
