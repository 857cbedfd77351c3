grammar Genie;

@lexer::members {
    private boolean inCComment = false;
}

/*
 * Every character of the source ends up in some token: whitespace, newlines and comments go to the
 * hidden channel rather than being skipped, because the report prints the whole token stream.
 */

compilationUnit
    : PROGRAM IDENTIFIER SEMI top_level_decl* EOF
    ;

attribute
    : AT IDENTIFIER parameters?
    ;

attributes
    : attribute+
    ;

keyword_parameter
    : IDENTIFIER ASSIGN expression
    ;

parameters
    : OPAREN ((expression | keyword_parameter) (COMMA (expression | keyword_parameter))*)? CPAREN
    ;

method_parameters
    : OPAREN (parameter_decl (COMMA parameter_decl)*)? CPAREN
    ;

parameter_decl
    : type_name IDENTIFIER (ASSIGN expression)?
    ;

precondition
    : REQUIRES expression
    ;

method_decl
    : attributes? STATIC? DEF type_name IDENTIFIER method_parameters precondition* OBRACE instruction* CBRACE
    ;

for_instruction
    : FOR IDENTIFIER IN expression OBRACE instruction* CBRACE
    ;

instruction
    : ASSERT expression SEMI
    | return_instruction
    | let
    | for_instruction
    | assignment_instruction
    | expression SEMI
    ;

return_instruction
    : RETURN expression SEMI
    ;

destination
    : expression DOT IDENTIFIER
    ;

assignment_instruction
    : destination ASSIGN expression SEMI
    ;

primary_key_attribute
    : PRIMARY KEY type_name
    ;

class_decl
    : CLASS IDENTIFIER primary_key_attribute? OBRACE class_level_decl* CBRACE
    ;

field_decl
    : type_name IDENTIFIER (ASSIGN expression)? SEMI
    ;

class_level_decl
    : field_decl
    | method_decl
    ;

invariant_decl
    : INVARIANT IDENTIFIER? OBRACE instruction* CBRACE
    ;

top_level_decl
    : class_decl
    | method_decl
    | invariant_decl
    ;

let
    : LET IDENTIFIER ASSIGN expression SEMI
    ;

expression
    : query_expression
    | logical_or_exp (QMARK expression COLON expression)?
    ;

logical_or_exp
    : logical_or_exp LOGICAL_OR logical_and_exp
    | logical_and_exp
    ;

logical_and_exp
    : logical_and_exp LOGICAL_AND equality_exp
    | equality_exp
    ;

equality_exp
    : equality_exp (EQUALITY | NOT_EQUAL) relational_exp
    | relational_exp
    ;

relational_exp
    : relational_exp (LT | GT | LTE | GTE) additive_exp
    | additive_exp
    ;

additive_exp
    : additive_exp (PLUS | MINUS) mult_exp
    | mult_exp
    ;

mult_exp
    : mult_exp (ASTERISK | DIV | MOD) unary_exp
    | unary_exp
    ;

unary_exp
    : (EXCLAIMATION | MINUS) postfix_exp
    | postfix_exp
    ;

postfix_exp
    : postfix_exp DOT IDENTIFIER
    | postfix_exp OBRACKET IntegerConstant CBRACKET
    | call_exp
    ;

call_exp
    : call_exp DOT IDENTIFIER parameters
    | IDENTIFIER parameters
    | primary_exp
    ;

primary_exp
    : IDENTIFIER
    | constant
    | THIS
    | NEW type_name OPAREN (keyword_parameter (COMMA keyword_parameter)*)? CPAREN
    | OPAREN (expression (COMMA expression)* COMMA?)? CPAREN
    ;

constant
    : TRUE
    | FALSE
    | IntegerConstant
    | StringConstant
    ;

query_expression
    : byid_query
    | normal_query
    ;

byid_query
    : FROM IDENTIFIER BYID expression
    ;

normal_query
    : from_clause query_clause* (SELECT expression | COUNT)
    ;

query_clause
    : from_clause
    | WHERE expression
    | ORDERBY expression (ASCENDING | DESCENDING)?
    ;

from_clause
    : FROM IDENTIFIER IN primary_exp
    ;

atomic_type_name
    : IDENTIFIER
    ;

type_name
    : atomic_type_name (DOT atomic_type_name)*
    | tuple_type_name
    | LIST LT type_name GT
    ;

tuple_type_name
    : OPAREN (type_name (COMMA type_name)*)? CPAREN
    ;

// A comment over several lines becomes one C_COMMENT token a line, with NEWLINE tokens between
// them, so that the report keeps its lines. It comes first to win over the other tokens on the
// lines inside the comment.
C_COMMENT
    : ( '/*' C_COMMENT_TEXT ('*/' {inCComment = false;} | {inCComment = true;})
      | {inCComment}? C_COMMENT_TEXT '*/' {inCComment = false;}
      | {inCComment}? (C_COMMENT_CHAR+ '*'* | '*'+)
      ) -> channel(HIDDEN)
    ;

fragment C_COMMENT_TEXT : C_COMMENT_CHAR* '*'* ;
fragment C_COMMENT_CHAR : ~[*\r\n] | '*'+ ~[*/\r\n] ;

PROGRAM : 'program' ;
CLASS : 'class' ;
PRIMARY : 'primary' ;
KEY : 'key' ;
STATIC : 'static' ;
DEF : 'def' ;
REQUIRES : 'requires' ;
INVARIANT : 'invariant' ;
LET : 'let' ;
FOR : 'for' ;
IN : 'in' ;
RETURN : 'return' ;
ASSERT : 'assert' ;
THIS : 'this' ;
NEW : 'new' ;
FROM : 'from' ;
BYID : 'byid' ;
WHERE : 'where' ;
ORDERBY : 'orderby' ;
ASCENDING : 'ascending' ;
DESCENDING : 'descending' ;
SELECT : 'select' ;
COUNT : 'count' ;
TRUE : 'true' ;
FALSE : 'false' ;
LIST : 'List' ;

QMARK : '?' ;
COLON : ':' ;
SEMI : ';' ;
COMMA : ',' ;
DOT : '.' ;
AT : '@' ;
LOGICAL_OR : '||' ;
LOGICAL_AND : '&&' ;
EQUALITY : '==' ;
NOT_EQUAL : '!=' ;
LTE : '<=' ;
GTE : '>=' ;
LT : '<' ;
GT : '>' ;
ASSIGN : '=' ;
PLUS : '+' ;
MINUS : '-' ;
ASTERISK : '*' ;
DIV : '/' ;
MOD : '%' ;
EXCLAIMATION : '!' ;
OPAREN : '(' ;
CPAREN : ')' ;
OBRACKET : '[' ;
CBRACKET : ']' ;
OBRACE : '{' ;
CBRACE : '}' ;

IntegerConstant : [0-9]+ ;

// The JSON string syntax: the AST decodes a literal with a JSON parser.
StringConstant : '"' (~["\\\u0000-\u001F] | '\\' (["\\/bfnrt] | 'u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F]))* '"' ;

IDENTIFIER : [a-zA-Z_] [a-zA-Z_0-9]* ;

WS : [ \t]+ -> channel(HIDDEN) ;
NEWLINE : ('\r'? '\n' | '\r') -> channel(HIDDEN) ;

// The report styles this token type, 60, as a comment.
LINE_COMMENT : '//' ~[\r\n]* -> channel(HIDDEN) ;

