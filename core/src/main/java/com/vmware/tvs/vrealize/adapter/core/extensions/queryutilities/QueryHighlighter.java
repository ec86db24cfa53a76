package com.vmware.tvs.vrealize.adapter.core.extensions.queryutilities;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * QueryHighlighter is to show the query text in Html format
 */
public class QueryHighlighter {

   /**
    * Every single character here comes back as its own token because the tokenizer returns
    * delimiters. ';', '/', '*', quotes and '.' are not delimiters, so they stay attached to the
    * words beside them.
    */
   private static final String DELIMITERS = " \t\r\n,()[]{}<>;=+-";
   private static final List<String> SPECIAL_MATH_CHARACTERS = Arrays.asList("/","*");
   private static final String COMMENT_BEGIN_SYMBOL = "/*";
   private static final String COMMENT_END_SYMBOL = "*/";
   
   private enum ParsingState {
      NORMAL,
      PROCESSING_SINGLE_QUOTE,
      PROCESSING_DOUBLE_QUOTE,
      PROCESSING_COMMENT;
   }


   public static void highlightQueryTextForResources(AdapterLoggerFactory loggerFactory,
         Collection<Resource> queryResources, String queryTextMetricKey, String 
         highlightedQueryTextMetricKey, HighlightingConfig highlightingConfig) {
      Logger logger = loggerFactory.getLogger(QueryHighlighter.class);

      // A resource that has no matching metric is skipped, and the resources after it are still
      // highlighted; the error is only logged at debug level.
      queryResources.forEach((Resource queryResource) -> {
         try {
            highlightQueryTextForResource
               (queryResource, queryTextMetricKey, highlightedQueryTextMetricKey, highlightingConfig);
         } catch (IllegalArgumentException e) {
            logger.debug(e.getMessage());
         }
      });
   }

   public static void highlightQueryTextForResource(Resource queryResource, String queryTextMetricKey, 
         String highlightedQueryTextMetricKey, HighlightingConfig highlightingConfig) {
      MetricData queryTextMetric = null;
      Iterator<MetricData> metricDataIterator = queryResource.getAllData().iterator();

      // Find the metric that matches the key
      while (metricDataIterator.hasNext()) {
         MetricData nextMetric = metricDataIterator.next();
         // Only the metric name is compared, and the first match wins if more than one matches.
         if (nextMetric.getMetricKey().getMetric().equals(queryTextMetricKey)) {
            queryTextMetric = nextMetric;
            break;
         }
      }

      if (queryTextMetric == null) {
         throw new IllegalArgumentException("No metric " + queryTextMetricKey +
               " found for resource " + queryResource.getResourceName());
         
      }
      
      QueryFormatter queryFormatter = new QueryFormatter();
      // The text is pretty-printed before tokenizing, so highlighting runs on the formatted text
      // and not on the stored value.
      String prettyText = queryFormatter.prettyPrint(queryTextMetric.getStringValue());
      String htmlQueryText = parseQuery(prettyText,highlightingConfig);
      queryResource.addData(createHTMLProperty(highlightedQueryTextMetricKey,htmlQueryText));
   }
   
   /**
    * Read Query Text word by word and add html tag
    */
   private static String parseQuery(String queryText, HighlightingConfig highlightingConfig)  {
      ParsingState state = ParsingState.NORMAL;
      StringBuilder htmlQueryBuilder = new StringBuilder();
      StringBuilder subStringBuilder = new StringBuilder();
      StringTokenizer queryTokenizer = new StringTokenizer(queryText,DELIMITERS,true);
      
      while (queryTokenizer.hasMoreTokens()){
         String token = queryTokenizer.nextToken();
         // The state carries over from one token to the next, which lets a string or comment that
         // spans several tokens build up in subStringBuilder. If the text ends while a string or
         // comment is still open, what has built up is never written out.
         state = handleToken(token,highlightingConfig, state, htmlQueryBuilder, subStringBuilder);
      }
      
      return htmlQueryBuilder.toString();
   }
   
   /**
    * Handles a single token. Then add the proper html code if needed
    */
   private static ParsingState handleToken(String token, HighlightingConfig highlightingConfig,
         ParsingState state, StringBuilder htmlQueryBuilder, StringBuilder subStringBuilder) {

      switch (state){
         case NORMAL:
            state = processNormalState(token, highlightingConfig, state, htmlQueryBuilder,
                  subStringBuilder);
            break;
         case PROCESSING_COMMENT:
            state = processCommentState(token, highlightingConfig, state, htmlQueryBuilder,
                  subStringBuilder);
            break;
         case PROCESSING_SINGLE_QUOTE:
            state = processSingleQuoteState(token, highlightingConfig, state, htmlQueryBuilder,
                  subStringBuilder);
            break;
         case PROCESSING_DOUBLE_QUOTE:
            state = processDoubleQuoteState(token,highlightingConfig,state,htmlQueryBuilder,
                  subStringBuilder);
            break;
         default:
            // Not reachable while every ParsingState value has its own case.
            htmlQueryBuilder.append(processToken(token,highlightingConfig));
            break;
      }    
      
      return state;
   }
   
   /**
    * Process and handle double quote state 
    */
   private static ParsingState processDoubleQuoteState(String token,
         HighlightingConfig highlightingConfig, ParsingState state, StringBuilder htmlQueryBuilder,
         StringBuilder subStringBuilder) {
      
      // If the string contains any delimiter, append to suBuilder;
      if (DELIMITERS.contains(token) && !token.equals(";"))
         subStringBuilder.append(token);
      
      // Check if there is starting and ending single quote in same node
      else if (token.contains("\'") && token.contains("\"")){
         subStringBuilder.append(token);
         htmlQueryBuilder.append(addHTMLColor(subStringBuilder.toString(),
               highlightingConfig.getStringColorCode()));
         state = ParsingState.NORMAL;
      }
      
      // Check for single end double quote
      else if (token.contains("\"")){
         // Check if it is a single escaped double quote
         if (!(token.indexOf("\\\"") >= 0
               && token.indexOf("\\\"") + 1 == token.lastIndexOf("\""))){
            subStringBuilder.append(token);
            htmlQueryBuilder.append(addHTMLColor(subStringBuilder.toString(),
                  highlightingConfig.getStringColorCode()));
            state = ParsingState.NORMAL;
         }
         else
            subStringBuilder.append(token);
      }
      // Nothing interesting to process, append it to the string builder
      else
         subStringBuilder.append(token);
      
      return state;
      
   }
   
   /**
    * Process and handle single quote state 
    */
   private static ParsingState processSingleQuoteState(String token,
         HighlightingConfig highlightingConfig, ParsingState state, StringBuilder htmlQueryBuilder,
         StringBuilder subStringBuilder) {    
      
      // If the string contains any delimiter, append to suBuilder;
      if (DELIMITERS.contains(token) && !token.equals(";"))
         subStringBuilder.append(token);
      
      // Check if there is starting and ending double quote in same node
      else if (token.contains("\'") && token.contains("\"")){
         subStringBuilder.append(token);
         htmlQueryBuilder.append(addHTMLColor(subStringBuilder.toString(),
               highlightingConfig.getStringColorCode()));
         state = ParsingState.NORMAL;
      }
      
      // Check for a single ending single quote
      // NOTE: if there is no ending quote, the string will not be appended and no html
      // code will be added. This is okay, it is improper syntax.
      else if (token.contains("\'")){
         // Check if it is a single escaped single quote
         if (!(token.indexOf("\\\'") >= 0
               && token.indexOf("\\\'") + 1 == token.lastIndexOf("\'"))){
            subStringBuilder.append(token);
            htmlQueryBuilder.append(addHTMLColor(subStringBuilder.toString(),
                  highlightingConfig.getStringColorCode()));
            state = ParsingState.NORMAL;
         }else
            subStringBuilder.append(token);
      }
      
      // Nothing interesting to process, append it to the string builder
      else
         subStringBuilder.append(token);
      
      return state;
      
   }
   
   /**
    * Process and handle Comment state 
    */
   private static ParsingState processCommentState(String token,
         HighlightingConfig highlightingConfig, ParsingState state, StringBuilder htmlQueryBuilder,
         StringBuilder subStringBuilder) {
      
      String subToken;
      
      // If the token contains the ending comment symbol, close the comment and process anything after it
      if (token.contains(COMMENT_END_SYMBOL)){
         subToken = "";
         if (token.indexOf(COMMENT_END_SYMBOL) != token.length() - 1){
            subToken = token.substring(token.indexOf(COMMENT_END_SYMBOL) + 2);
            token = token.substring(0, token.indexOf(COMMENT_END_SYMBOL) + 2);
         }

         subStringBuilder.append(token);
         htmlQueryBuilder.append(addHTMLColor(subStringBuilder.toString(),highlightingConfig.getCommentColorCode()));
         state = ParsingState.NORMAL;
         
         if (!subToken.isEmpty())
            state = handleToken(subToken,highlightingConfig,state,htmlQueryBuilder,subStringBuilder);
      }
      // Nothing to process, add to string builder.
      else
         subStringBuilder.append(token);
      
      return state;

   }
   
   /**
    * Process and handle Normal Parsing state 
    */
   private static ParsingState processNormalState(String token,
         HighlightingConfig highlightingConfig, ParsingState state, StringBuilder htmlQueryBuilder,
         StringBuilder subStringBuilder) {
      // Token contains a singular delimiter (does not contain punctuation)
      if (DELIMITERS.contains(token) && !token.equals(";"))
         htmlQueryBuilder.append(escapeHtml(token));
      
      // Token contains starting comment symbol
      else if (token.contains(COMMENT_BEGIN_SYMBOL)){
         // Check if there are any substrings before recursing
         if (token.indexOf(COMMENT_BEGIN_SYMBOL) != 0){
            String subToken = token.substring(0, token.indexOf(COMMENT_BEGIN_SYMBOL));
            // Parse the string before the comment
            handleToken(subToken, highlightingConfig, state, htmlQueryBuilder, subStringBuilder);
            // keep the beginning comment symbol, then process comment
            token = token.substring(token.indexOf(COMMENT_BEGIN_SYMBOL));
         }
         
         // If there is a ending comment symbol
         if (token.contains(COMMENT_END_SYMBOL)){
            String subToken = "";
            // if there is more element to process, recurse
            if (token.indexOf(COMMENT_END_SYMBOL) != token.length() - 1){
               subToken = token.substring(token.indexOf(COMMENT_END_SYMBOL) + 2);
               token = token.substring(0, token.indexOf(COMMENT_END_SYMBOL) + 2);
            }
    
            htmlQueryBuilder.append(addHTMLColor(token.toString(),highlightingConfig.getCommentColorCode()));
            // start processing the substring
            if (!subToken.isEmpty()){
               // A string or comment opened after the comment carries on to the next token.
               state = handleToken(subToken, highlightingConfig, state, htmlQueryBuilder, subStringBuilder);
            }
         }
         // the comment does not have a ending symbol
         else{
            // Get rid of any additional stuff added by substring recursion.
            subStringBuilder.setLength(0);
            subStringBuilder.append(token);
            state = ParsingState.PROCESSING_COMMENT;
         }
      }
      
      // Node contains single and double quotes. Prioritize whichever string starts first.
      else if (token.contains("\'") && token.contains("\"")){
         subStringBuilder.setLength(0);
         // Check for priority
         if (token.indexOf("\'") < token.indexOf("\""))
         {
            subStringBuilder.append(token);
            state = ParsingState.PROCESSING_SINGLE_QUOTE;
         }
         else if (token.indexOf("\"") < token.indexOf("\'"))
         {
            subStringBuilder.append(token);
            state = ParsingState.PROCESSING_DOUBLE_QUOTE;
         }
         // A token that also closes the string it opens, with no escaped quote, is a whole string.
         String quote = state == ParsingState.PROCESSING_SINGLE_QUOTE ? "\'" : "\"";
         if (token.indexOf(quote) != token.lastIndexOf(quote) && !token.contains("\\" + quote)) {
            htmlQueryBuilder.append(addHTMLColor(token, highlightingConfig.getStringColorCode()));
            state = ParsingState.NORMAL;
         }
      }
      
      // Contains whole single quoted string or starting single quote
      else if (token.contains("\'")){
         // Contains a single whole single quoted string with no escaped quote
         if (token.indexOf("\'") != token.lastIndexOf("\'") &&
               !token.contains("\\\'")){
            htmlQueryBuilder.append(addHTMLColor(token, highlightingConfig.getStringColorCode()));
         }
         // string starts with a single quote or contains an escaped quote
         else{
            subStringBuilder.setLength(0);
            subStringBuilder.append(token);
            state = ParsingState.PROCESSING_SINGLE_QUOTE;
         }
      }
      
      // Check for double quotes
      else if (token.contains("\"")){
         // Contains a single whole double quoted string with no escaped quote
         if (token.indexOf("\"") != token.lastIndexOf("\"") &&
               !token.contains("\\\"")){
            htmlQueryBuilder.append(addHTMLColor(token, highlightingConfig.getStringColorCode()));
         }else{
            // string starts with a double quote or contains an escaped quote
            // Empty out everything
            subStringBuilder.setLength(0);
            subStringBuilder.append(token);
            // Process a double quoted string
            state = ParsingState.PROCESSING_DOUBLE_QUOTE;
         }
      }
      
      // Other operators
      else{
         boolean processedMathFunction = false;
         
         // Check for math symbols
         for (String mathDelimiter : SPECIAL_MATH_CHARACTERS)
         {
            String aftSubString = "";
            // Check if the token contains a special math character
            if (token.contains(mathDelimiter))
            {
               processedMathFunction = true;
               // Check for any substrings before the math symbol to process
               if (token.indexOf(mathDelimiter) != 0){
                  String forSubToken = token.substring(0,token.indexOf(mathDelimiter));
                  handleToken(forSubToken, highlightingConfig, state, htmlQueryBuilder, subStringBuilder);
                  token = token.substring(token.indexOf(mathDelimiter));
               }
               // Derive Aft substring after the math symbol 
               if (token.indexOf(mathDelimiter) != token.length() - 1){
                  aftSubString = token.substring(token.indexOf(mathDelimiter) + 1);
                  token = token.substring(0,token.indexOf(mathDelimiter) + 1);
               }

               htmlQueryBuilder.append(processToken(token,highlightingConfig));
                  // Process the following substring
               if (!aftSubString.isEmpty()){
                  handleToken(aftSubString,highlightingConfig, state,htmlQueryBuilder,
                        subStringBuilder);
               }
            }
         }
         // add plain token to out string builder
         if (!processedMathFunction)
            htmlQueryBuilder.append(processToken(token,highlightingConfig));
      }   
      return state;
   }
   
   /**
    * Process one particular token and add to query builder
    */
   private static String processToken(String token, HighlightingConfig highlightingConfig){
      // Order : Keyword -> Begin, Keyword -> Normal, Keyword -> Literal, Keyword -> Built In
      //         Keyword -> End
      
      // Check for group of keywords that start the query
      if (QueryHighlighterConstants.BEGIN_KEYWORDS.contains(token.toLowerCase()))
         return addHTMLColor(token, highlightingConfig.getBeginColorCode());

      // Check for group of keywords
      if (QueryHighlighterConstants.KEYWORDS.contains(token.toLowerCase()))
         return addHTMLColor(token, highlightingConfig.getKeywordColorCode());

      // Check for group of literals
      if (QueryHighlighterConstants.LITERALS.contains(token.toLowerCase()))
         return addHTMLColor(token, highlightingConfig.getLiteralColorCode());

      // Check for group of built in key words
      if (QueryHighlighterConstants.BUILT_IN_KEYWORDS.contains(token.toLowerCase()))
         return addHTMLColor(token, highlightingConfig.getBuiltInColorCode());

      // Check for key word that ends the query
      // Because "," and ";" are always seperated, it is safe to do so
      for (String endKeyword : QueryHighlighterConstants.END_KEYWORDS){
         // Only an end keyword that is the token's last character is split off and colored. This
         // assumes each end keyword is a single character.
         if (token.contains(endKeyword) && token.indexOf(endKeyword)
               == token.length() -1){
            String tokenNoEnd = token.substring(0,token.length() -1);
            return escapeHtml(tokenNoEnd) + addHTMLColor(endKeyword,highlightingConfig.getEndColorCode());
         }
      }
      return escapeHtml(token);

   }

   /**
    * Input a String, then put html given a specific color code.
    */
   private static String addHTMLColor(String token, String colorCode){
      StringBuilder htmlBuilder = new StringBuilder();
      // The color is escaped as well, so a color code cannot break out of the attribute.
      // HighlightingConfig's validation keeps the codes to '#' and hex digits in any case.
      htmlBuilder.append("<font color=\"" + escapeHtml(colorCode) +"\">");
      htmlBuilder.append(escapeHtml(token));
      htmlBuilder.append("</font>");
      return htmlBuilder.toString();
   }

   /**
    * Encode the HTML special characters of a plain text string.
    */
   private static String escapeHtml(String text) {
      StringBuilder escaped = new StringBuilder(text.length());
      for (char c : text.toCharArray()) {
         switch (c) {
            case '&': escaped.append("&amp;"); break;
            case '<': escaped.append("&lt;"); break;
            case '>': escaped.append("&gt;"); break;
            case '"': escaped.append("&quot;"); break;
            // Quotes are escaped as well so that escaped text can also be placed inside attribute
            // values.
            case '\'': escaped.append("&#39;"); break;
            default: escaped.append(c); break;
         }
      }
      return escaped.toString();
   }
   
   /**
    * transform a string into metric data, add a MetricData as property
    */
   private static MetricData createHTMLProperty(String highlightedQueryTextMetricKey, String htmlQueryText){
      MetricKey metricKey = MetricKey.parseMetricKey(highlightedQueryTextMetricKey);
      // The highlighted text is stored as a property and not as a numeric metric, stamped with the
      // current time.
      metricKey.setProperty(true);
      
      return new MetricData(metricKey,System.currentTimeMillis(),htmlQueryText);
      
   }
   
   
   
}
