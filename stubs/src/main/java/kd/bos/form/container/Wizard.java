// Stand-in for the Kingdee Cosmic platform: a wizard (steps) control; its current step is recorded.
package kd.bos.form.container;

import java.util.Map;

public class Wizard extends Container {

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        state("currentStep", currentStep);
    }
}
