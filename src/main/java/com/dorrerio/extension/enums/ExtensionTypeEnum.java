/*
 * Lists the supported extension types; each lowercase constant carries a display name with spaces
 * and capitals, returned by getExtName.
 */
package com.dorrerio.extension.enums;

public enum ExtensionTypeEnum {
  
  bigpanda("Big Panda"),
  pagerduty("Pager Duty"),
  servicenow("Service Now"),
  zoho("Zoho"),
  webexteams("Webex Teams"),
  slack("Slack"),
  microsoftteams("Microsoft Teams"),
  zohocliq("Zoho Cliq"),
  azuredevops("Azure Devops"),
  jira("Jira"),
  codeanalyzer("Code Analyzer");
  
  private final String extName;
  
  private ExtensionTypeEnum(String extName)
  {
    this.extName = extName;
  }

  public String getExtName() {
    return extName;
  }

}
