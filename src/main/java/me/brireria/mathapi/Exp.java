/*
 * Wraps an exp4j expression string and a name-to-value map; calculate declares every map key as a
 * variable, assigns each value, then evaluates.
 */
package me.brireria.mathapi;

import java.util.HashMap;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public class Exp {
	String expression;
	HashMap<String, Double> vars;
	
	double precision=128;
	boolean roundUp=true;
	
	public Exp(String exp, HashMap<String, Double> variables)
	{
		expression=exp;
		vars=variables;
	}
	
	public double calculate()
	{
		Expression e = new ExpressionBuilder(expression).variables(vars.keySet()).build();
		for(String s : vars.keySet())
			e.setVariable(s, vars.get(s));
		return e.evaluate();
	}
}
