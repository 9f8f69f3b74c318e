/*
 * A plausibility check bound to one or more validateable objects, with one result object that
 * every run of validate() rewrites. Construction links both ways: each object keeps this
 * plausibility so a value change can rerun it, and this keeps the objects so it can tell them when
 * a check has finished. validate() first resets the result to OK with the ok message. Then the
 * subclass's doValidate() may lower it through setInfo, setWarning, setError or setFatal. Last,
 * each bound object is notified. The five message fields supply the text the result carries at
 * each level.
 */
package de.bramezo.validation;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPlausibility implements Plausibility
{
    /**
     * The same instance is reused for every run, so a caller holding the object from getResult()
     * sees later runs overwrite it.
     */
    private final ValidationResult result = new ValidationResult();
    private List<ValidateableObject<?>> vobjects = new ArrayList<ValidateableObject<?>>();

    private String errorMessage;
    private String infoMessage;
    private String fatalMessage;
    private String okMessage;
    private String warningMessage;

    private Object context;

    public AbstractPlausibility(ValidateableObject<?>... vobjects)
    {
        addValidateableObject(vobjects);
    }

    /**
     * Nothing here prevents duplicates: passing the same object twice lists it twice and registers
     * this plausibility with it twice.
     */
    public void addValidateableObject(ValidateableObject<?>... vobjects)
    {
        for(ValidateableObject<?> vobj : vobjects)
        {
            this.vobjects.add(vobj);
            vobj.addPlausibility(this);
        }
    }

    @Override
    public ValidationResult validate()
    {
        // Resetting first means a doValidate() that sets nothing yields OK with the ok message,
        // never a level left over from the previous run.
        setOk();
        doValidate();
        // This runs after doValidate() so the objects' validation listeners already see the final
        // result.
        plausibilityChecked();
        return getResult();
    }

    protected abstract void doValidate();

    @Override
    public Object getContext()
    {
        return context;
    }

    public void setContext(Object context)
    {
        this.context = context;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getFatalMessage()
    {
        return fatalMessage;
    }

    public void setFatalMessage(String fatalMessage)
    {
        this.fatalMessage = fatalMessage;
    }

    public String getInfoMessage()
    {
        return infoMessage;
    }

    public void setInfoMessage(String infoMessage)
    {
        this.infoMessage = infoMessage;
    }

    public String getOkMessage()
    {
        return okMessage;
    }

    public void setOkMessage(String okMessage)
    {
        this.okMessage = okMessage;
    }

    public String getWarningMessage()
    {
        return warningMessage;
    }

    public void setWarningMessage(String warningMessage)
    {
        this.warningMessage = warningMessage;
    }

    protected void plausibilityChecked()
    {
        int size = vobjects.size();
        for (int i = 0; i < size; i++)
        {
            vobjects.get(i).plausibilityChecked();
        }
    }

    protected List<ValidateableObject<?>> getVobjects()
    {
        return vobjects;
    }

    @Override
    public ValidationResult getResult()
    {
        return result;
    }

    /**
     * Each setter writes the type and then the matching message, which stays null if its message
     * setter was never called.
     */
    protected void setOk()
    {
        getResult().setType(ValidationResult.ValidationResultType.OK);
        getResult().setMessage(okMessage);
    }

    protected void setInfo()
    {
        getResult().setType(ValidationResult.ValidationResultType.INFO);
        getResult().setMessage(infoMessage);
    }

    protected void setWarning()
    {
        getResult().setType(ValidationResult.ValidationResultType.WARNING);
        getResult().setMessage(warningMessage);
    }

    protected void setError()
    {
        getResult().setType(ValidationResult.ValidationResultType.ERROR);
        getResult().setMessage(errorMessage);
    }

    protected void setFatal()
    {
        getResult().setType(ValidationResult.ValidationResultType.FATAL);
        getResult().setMessage(fatalMessage);
    }
    
    /**
     * Passing false makes each object only drop this plausibility from its list. With true,
     * removePlausibility would call remove() again and loop forever.
     */
    @Override
    public void remove()
    {
        int size = vobjects.size();
        for (int i = 0; i < size; i++)
        {
            vobjects.get(i).removePlausibility(this, false);
        }
    }
}
