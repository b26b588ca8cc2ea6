/*
 * Evaluates an arithmetic expression over money amounts with +, -, *, / and parentheses, returning
 * a long in the unit UtilClass.StringToMoney produces. Evaluate scans characters once, gathering
 * number text, and keeps one pending operator plus two raw stacks: left operands as Long and
 * deferred operators and '(' markers as Character. GetOperatorPrecedence and EvaluateOperator
 * serve it; malformed input throws Exception.
 */
import java.util.Stack;

//* Class for calculating expressions contain money values 
public class MoneyExpressionEvaluatorClass
{
	// Returns the operator precedence
	private static int GetOperatorPrecedence(char operator) throws Exception
	{
		if (operator == '+' || operator == '-') 
		{
			return 1;
		}
		
		if (operator == '*' || operator == '/') 
		{
			return 2;
		}
		
		throw new Exception("Invalid operator");
	}
	
	// Evaluates the operator
	private static long EvaluateOperator(char operator, long val1, long val2) throws Exception
	{
		if (operator == '+')
		{
			return (val1 + val2);
		}
		
		if (operator == '-')
		{
			return (val1 - val2);
		}
		
		if (operator == '*')
		{
			// Values carry two implied decimals, so the raw product is scaled back: 250 * 200 =
			// 50000, /100 gives 500, i.e. 2.50 * 2.00 = 5.00; long division truncates.
			return (val1 * val2) / 100;
		}
		
		if (operator == '/')
		{
			// Scaling the dividend first keeps two decimals: 500 * 100 / 200 = 250; a zero divisor
			// throws ArithmeticException.
			return (val1 * 100) / val2;
		}
				
		throw new Exception("Invalid operator");
	}
	
	// Evaluates the expression
	public static long Evaluate(String expression) throws Exception
	{
		char current_operator = 0;
		long current_value;
		String current_str_value = "";
		Stack val_stack = new Stack();
		Stack op_stack = new Stack();
		
		for (int i = 0; i < expression.length(); i++)
		{
			// Digits, '.' and ',' are gathered as number text and parsed later by StringToMoney;
			// any other character, a space included, reaches the final else and is rejected.
			if ((Character.isDigit(expression.charAt(i))) || (expression.charAt(i) == '.') || (expression.charAt(i) == ','))
			{
				current_str_value += expression.charAt(i);
			}
			else if ((expression.charAt(i) == '+') || (expression.charAt(i) == '-') || (expression.charAt(i) == '*') || (expression.charAt(i) == '/'))
			{
				current_value = UtilClass.StringToMoney(current_str_value);
				current_str_value = "";
				
				if (current_operator == 0)
				{
					current_operator = expression.charAt(i);
				}
				else if (GetOperatorPrecedence(current_operator) >= GetOperatorPrecedence(expression.charAt(i)))
				{
					if (val_stack.empty())
					{
						throw new Exception("Invalid expression");
					}
					
					// The pending operator binds at least as tightly as the new one, so it is
					// applied now, then deferred operators of equal or higher precedence are
					// folded in; 8-3-2 gives (8-3)-2 = 3.
					current_value = EvaluateOperator(current_operator, (Long)val_stack.pop(), current_value);
					current_operator = expression.charAt(i);
					while (!op_stack.empty() && ((Character)op_stack.peek()).charValue() != '(' && 
						   GetOperatorPrecedence(((Character)op_stack.peek()).charValue()) >= GetOperatorPrecedence(current_operator))
					{
						if (val_stack.empty())
						{
							throw new Exception("Invalid expression");
						}
						
						current_value = EvaluateOperator(((Character)op_stack.pop()).charValue(), (Long)val_stack.pop(), current_value);
					}
				}
				else
				{
					// The new operator binds tighter, so the pending one waits. Trace 1+2*3: at
					// '*' the '+' is pushed and 2 stored; at the end 2*3 is applied, then '+' with
					// 1.
					op_stack.push(new Character(current_operator));
					current_operator = expression.charAt(i);
				}				
				val_stack.push(new Long(current_value));
			}
			else if (expression.charAt(i) == '(')
			{
				// A number right before '(' is rejected, so 2(3) is invalid.
				if (!current_str_value.equals(""))
				{
					throw new Exception("Invalid expression");
				}
				
				if (current_operator != 0)
				{
					// The operator before '(' sits under the marker and is restored once the group
					// closes.
					op_stack.push(new Character(current_operator));
				}
				
				op_stack.push(new Character('('));
				current_operator = 0;
			}
			else if (expression.charAt(i) == ')')
			{
				current_value = UtilClass.StringToMoney(current_str_value);
				current_str_value = "";
				
				if (current_operator != 0)
				{
					if (val_stack.empty())
					{
						throw new Exception("Invalid expression");
					}
					
					current_value = EvaluateOperator(current_operator, (Long)val_stack.pop(), current_value);
				
					while (!op_stack.empty() && ((Character)op_stack.peek()).charValue() != '(')
					{
						if (val_stack.empty())
						{
							throw new Exception("Invalid expression");
						}
						
						current_value = EvaluateOperator(((Character)op_stack.pop()).charValue(), (Long)val_stack.pop(), current_value);
					}
				}
				
				// The group result becomes number text again, so the next operator or the end of
				// input reads it like a literal.
				current_str_value = UtilClass.MoneyToString(current_value);
				
				// A ')' without a matching '(' throws.
				if (op_stack.empty() || ((Character)op_stack.pop()).charValue() != '(')
				{
					throw new Exception("Invalid expression");
				}
				
				if (op_stack.empty() || ((Character)op_stack.peek()).charValue() == '(')
				{
					current_operator = 0;
				}
				else
				{
					current_operator = ((Character)op_stack.pop()).charValue();						
				}
			}
			else
			{
				throw new Exception("Invalid expression");
			}
		}
	
		current_value = UtilClass.StringToMoney(current_str_value);
		current_str_value = "";
		if (current_operator != 0)
		{
			if (val_stack.empty())
			{
				throw new Exception("Invalid expression");
			}
			
			current_value = EvaluateOperator(current_operator, (Long)val_stack.pop(), current_value);
		
			while (!op_stack.empty() && ((Character)op_stack.peek()).charValue() != '(')
			{
				if (val_stack.empty())
				{
					throw new Exception("Invalid expression");
				}
				
				current_value = EvaluateOperator(((Character)op_stack.pop()).charValue(), (Long)val_stack.pop(), current_value);
			}
		}
		
		// Leftover entries mean unbalanced input; for (1+2 the '(' stays on op_stack.
		if (!val_stack.empty() || !op_stack.empty())
		{
			throw new Exception("Invalid expression");
		}
		
		return current_value;
	}
}
