package JalraTor;

/**
 * <p>EOMONTH(start_date[, integer_month_to_add])</p>
 * 
 * <p>Returns the last day of the month that contains the specified date with an
 * optional offset.</p>
 * 
 * <p><strong>start_date</strong>: The 'DATETIME' expression specifying the date
 * for which to return the last day of the month.</p>
 * 
 * <p><strong>month_to_add</strong>: The optional 'INT' expression specifying the
 * number of months to add to 'start_date'.</p>
 */
public class EomonthFunction extends NamespaceFormatter implements SqlNameMapper{
  @Override
  public String describe(){
    return
      "<rsb:info title='EOMONTH(start_date [, integer_month_to_add ])' " +
        "desc='Returns the last day of the month that contains the " +
        "specified date with an optional offset.'>" +
        "<ns prefix=SqlDate         name=http://www.formatters.example/formatters/string />" +
        "<input name='start_date' desc='The datetime expression specifying " +
          "the date for which to return the last day of the month.' " +
          "req=true />" +
        "<input name='month_to_add' desc='The optional integer expression " +
          "specifying the number of months to add to start_date.' />" + 
        "<output desc='The date of the last day of the month.' xs:type='date'/>" +
      "</rsb:info>";
  }

  /**
   * Accepts one or two arguments. An empty or unparsable start date, or a non-integer offset,
   * raises a connector error. An empty offset counts as 0.
   */
  @Override
  public String format3(String[] parameters)
  throws ConnectorException{

    if(parameters.length < 1){
      //Throw error -- too few arguments
      //There must be at least one parameter for the start_date
      throw ErrorFactory4.create(StringUtils3.nameOf(this),
        "At least one parameter is required.");
    }else if(parameters.length > 2){
      //Throw error -- too many arguments
      //There must only be two arguments (start_date, month_to_add)
      throw ErrorFactory4.create(StringUtils3.nameOf(this),
        "You must set two parameters.");
    }

    String startDate = parameters[0];
    String monthToAdd = "";

    if(parameters.length > 1){
      monthToAdd = parameters[1];
    }

    int monthsToAdd = 0;
    DateTimeValue newDate;

    if(startDate != null && startDate.length() > 0){
      try{
        newDate = DateTimeValue.parse(startDate);
      }catch(Exception e){
        //startDate is not a valid date
        throw ErrorFactory4.create(StringUtils3.nameOf(this),
          "The value for start_date is not a valid date.");
      }
    } else{
      //startDate is not a valid date
      throw ErrorFactory4.create(StringUtils3.nameOf(this),
        "The value for start_date is not a valid date.");
    }

    try{
      if(monthToAdd != null && monthToAdd.length() > 0){
        monthsToAdd = Integer.parseInt(monthToAdd);
      }
    }catch(Exception e){
      //monthToAdd is not an integer
      throw ErrorFactory4.create(StringUtils3.nameOf(this),
        "The value for month_to_add must be an integer.");
    }

    //add month to the date we were initially provided with.
    newDate.addMonths(monthsToAdd + 1); //Add one more month to go to the next month.

    //Create a new Date where the day is 1.
    DateTimeValue firstDateOfMonth = new DateTimeValue(newDate.getYear(),
      newDate.getMonth(), 1);
    //Subtract one day from here to get the last day of the target month
    firstDateOfMonth.addDays(-1);

    //Return the last day of the target month.
    return firstDateOfMonth.format("yyyy-MM-dd");
  }
}
