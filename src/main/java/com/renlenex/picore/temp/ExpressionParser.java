/*
 * Evaluates an arithmetic string to a double by recursive descent, using an anonymous object whose
 * pos and currentChar fields act as a shared cursor. parseExpression handles + and -, parseTerm
 * handles * and /, and parseFactor handles unary signs, parentheses, numbers, lowercase function
 * names and ^, each level calling the next for its operands.
 */
package com.renlenex.picore.temp;

public class ExpressionParser {
   public static double evaluate(final String expression) {
      return (new Object() {
         int pos;
         int currentChar;

         {
            // Starts before the string so the first nextChar reads index 0.
            this.pos = -1;
         }

         void nextChar() {
            // -1 marks end of input and matches no character that eat looks for.
            this.currentChar = ++this.pos < expression.length() ? expression.charAt(this.pos) : -1;
         }

         boolean eat(int chatToEat) {
            // Skips only spaces (code 32) before comparing, so a tab is not treated as whitespace.
            while(this.currentChar == 32) {
               this.nextChar();
            }

            if (this.currentChar == chatToEat) {
               this.nextChar();
               return true;
            } else {
               return false;
            }
         }

         double parse() {
            this.nextChar();
            double x = this.parseExpression();
            // Any text left after a full expression is rejected, so "2 3" fails at the 3.
            if (this.pos < expression.length()) {
               throw new RuntimeException("Unexpected: " + (char)this.currentChar);
            } else {
               return x;
            }
         }

         double parseExpression() {
            double x = this.parseTerm();

            while(true) {
               // Applies + and - as they come, left to right, so 8-3-2 gives 3.
               while(!this.eat(43)) {
                  if (this.eat(45)) {
                     x -= this.parseTerm();
                  } else {
                     return x;
                  }
               }

               x += this.parseTerm();
            }
         }

         double parseTerm() {
            double x = this.parseFactor();

            while(true) {
               while(!this.eat(42)) {
                  if (this.eat(47)) {
                     x /= this.parseFactor();
                  } else {
                     return x;
                  }
               }

               x *= this.parseFactor();
            }
         }

         double parseFactor() {
            if (this.eat(43)) {
               return this.parseFactor();
            } else if (this.eat(45)) {
               return -this.parseFactor();
            } else {
               // Captured after eat has skipped spaces, so the substring for a number or function
               // name begins at its first character.
               int startPos = this.pos;
               double x;
               if (this.eat(40)) {
                  x = this.parseExpression();
                  this.eat(41);
               } else if ((this.currentChar >= 48 && this.currentChar <= 57 || this.currentChar == 46)) {
                  while(this.currentChar >= 48 && this.currentChar <= 57 || this.currentChar == 46) {
                     this.nextChar();
                  }

                  // Digits and dots are taken greedily, so 1.2.3 reaches parseDouble and throws
                  // NumberFormatException.
                  x = Double.parseDouble(expression.substring(startPos, this.pos));
               } else {
                  if (this.currentChar < 97 || this.currentChar > 122) {
                     throw new RuntimeException("Unexpected: " + (char)this.currentChar);
                  }

                  while(this.currentChar >= 97 && this.currentChar <= 122) {
                     this.nextChar();
                  }

                  String func = expression.substring(startPos, this.pos);
                  // A function applies to one factor, so sqrt 4+5 gives 7, and sin, cos and tan
                  // read their argument in degrees.
                  x = this.parseFactor();
                  if (func.equals("sqrt")) {
                     x = Math.sqrt(x);
                  } else if (func.equals("sin")) {
                     x = Math.sin(Math.toRadians(x));
                  } else if (func.equals("cos")) {
                     x = Math.cos(Math.toRadians(x));
                  } else {
                     if (!func.equals("tan")) {
                        throw new RuntimeException("Unknown function: " + func);
                     }

                     x = Math.tan(Math.toRadians(x));
                  }
               }

               // Recursing on the exponent makes ^ right-associative and tighter than unary minus:
               // 2^3^2 gives 512 and -2^2 gives -4.
               if (this.eat(94)) {
                  x = Math.pow(x, this.parseFactor());
               }

               return x;
            }
         }
      }).parse();
   }
}
